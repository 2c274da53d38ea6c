/*
 * Groups one message candidate's fields: resolved thread, direction, delivery state, body,
 * timestamp, identities, participants, attachments and raw payload; threadId and isIncoming are
 * computed on each read.
 */
package org.priroto.messages.pbx

data class PbxNormalizedMessageCandidate(
    val syntheticMessageId: Long,
    val externalMessageId: String,
    val resolvedThread: PbxResolvedThread,
    val direction: PbxInboxDirection,
    val deliveryState: PbxInboxDeliveryState,
    val body: String,
    val dateEpochSeconds: Int,
    val read: Boolean,
    val type: Int,
    val status: Int,
    val inbox: PbxInboxIdentityDto,
    val localSender: PbxInboxIdentityDto,
    val senderAddress: String,
    val senderDisplayName: String,
    val remoteParticipants: List<PbxNormalizedParticipant>,
    val attachments: List<PbxInboxAttachmentDto>,
    val rawPayload: String,
) {
    val threadId: Long
        get() = resolvedThread.threadId

    /**
     * True only for INBOUND; every other direction counts as not incoming.
     */
    val isIncoming: Boolean
        get() = direction == PbxInboxDirection.INBOUND
}
