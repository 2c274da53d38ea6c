package org.priroto.messages.pbx

/**
 * Internal, so only code in this module can create or read it.
 */
internal data class PbxInboxMessageProofIdentity(
    val messageId: Long,
    val threadId: Long,
    val inboxKey: String,
    val localSenderKey: String
)
