package org.priroto.messages.pbx

/**
 * Holds one PBX inbox message; only externalMessageId, direction, dateEpochSeconds and read lack
 * defaults, so they must be supplied, while omitted text and lists default to empty and
 * deliveryState to UNKNOWN.
 */
data class PbxInboxMessageDto(
    val externalMessageId: String,
    val direction: PbxInboxDirection,
    val deliveryState: PbxInboxDeliveryState = PbxInboxDeliveryState.UNKNOWN,
    val body: String = "",
    val dateEpochSeconds: Long,
    val read: Boolean,
    val inbox: PbxInboxIdentityDto = PbxInboxIdentityDto(),
    val localSender: PbxInboxIdentityDto = PbxInboxIdentityDto(),
    val remoteParticipants: List<PbxInboxParticipantDto> = emptyList(),
    val attachments: List<PbxInboxAttachmentDto> = emptyList(),
    val threadHints: PbxInboxThreadHints = PbxInboxThreadHints(),
    val rawPayload: String = ""
)
