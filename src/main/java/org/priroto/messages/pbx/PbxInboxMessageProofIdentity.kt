package org.priroto.messages.pbx

/**
 * Private, so only code in this file can create or read it.
 */
private data class PbxInboxMessageProofIdentity(
    val messageId: Long,
    val threadId: Long,
    val inboxKey: String,
    val localSenderKey: String
)
