/*
 * Optional thread identifiers attached to an inbound message; each defaults to empty.
 */
package org.priroto.messages.pbx

data class PbxInboxThreadHints(
    val remoteConversationId: String = "",
    val externalThreadId: String = "",
    val mailboxId: String = "",
)
