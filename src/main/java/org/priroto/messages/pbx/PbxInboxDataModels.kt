/*
 * Maps PBX direction and delivery state onto Android Telephony SMS type and status values and
 * defines default inbox paging constants.
 */
package org.priroto.messages.pbx

import android.provider.Telephony

const val DEFAULT_PBX_INBOX_PAGE_SIZE = 100
const val DEFAULT_PBX_INBOX_PATH = "/messages/inbox"

/**
 * UNKNOWN is filed as received; only OUTBOUND maps to sent.
 */
fun PbxInboxDirection.toTelephonyType(): Int = when (this) {
    PbxInboxDirection.OUTBOUND -> Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT
    PbxInboxDirection.INBOUND, PbxInboxDirection.UNKNOWN -> Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX
}

fun PbxInboxDeliveryState.toTelephonyStatus(): Int = when (this) {
    PbxInboxDeliveryState.FAILED -> Telephony.TextBasedSmsColumns.STATUS_FAILED
    PbxInboxDeliveryState.PENDING -> Telephony.TextBasedSmsColumns.STATUS_PENDING
    // READ and UNKNOWN also count as complete, not pending.
    PbxInboxDeliveryState.SENT, PbxInboxDeliveryState.DELIVERED, PbxInboxDeliveryState.READ, PbxInboxDeliveryState.UNKNOWN ->
        Telephony.TextBasedSmsColumns.STATUS_COMPLETE
}
