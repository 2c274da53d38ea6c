/*
 * Bundles a thread's id, keys and group flag as one comparable value.
 */
package org.priroto.messages.pbx

internal data class PbxInboxConversationProofIdentity(
    val threadId: Long,
    val threadKey: String,
    val inboxKey: String,
    val localSenderKey: String,
    val isGroupConversation: Boolean,
)
