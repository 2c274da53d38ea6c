/*
 * Decides which stored row of a PBX send keeps the requested thread id. Sends a message through
 * the PBX transport, with plain SMS as the fallback.
 */
package org.priroto.messages.messaging

import android.content.Context
import android.telephony.SmsManager
import org.priroto.messages.models.Attachment
import org.priroto.messages.pbx.PbxTransportClient

private const val PBX_SENT_PERSIST_TAG = "PbxSentPersist"

/**
 * Returns [requestedThreadId] for a single-recipient send or a broadcast row, and `null`
 * for other rows of a multi-recipient send or when the id is missing or not positive.
 */
fun requestedThreadIdForPbxPersistRow(
    requestedThreadId: Long?,
    recipientCount: Int,
    isBroadcastRow: Boolean,
): Long? {
    // Zero and negative ids are treated the same as a missing id.
    if (requestedThreadId == null || requestedThreadId <= 0L) return null
    return when {
        // A count of 0 takes this branch too. With 3 recipients, only the broadcast row keeps the
        // id.
        recipientCount <= 1 -> requestedThreadId
        isBroadcastRow -> requestedThreadId
        else -> null
    }
}

/**
 * Sends through the PBX when PBX transport is on; otherwise each address gets the text as SMS
 * through [SmsManager] (split into parts when long). Exceptions reach the caller.
 */
fun Context.sendMessageCompat(
    text: String,
    addresses: List<String>,
    subId: Int?,
    attachments: List<Attachment>,
    messageId: Long? = null,
) {
    // The PBX client is tried first with all addresses at once. A message with attachments is
    // flagged as MMS, and a missing subscription id is passed as -1. A false result means the PBX
    // did not send, and SMS takes over.
    val sentByPbx = PbxTransportClient(this).sendOutboundMessage(
        text,
        addresses,
        subId ?: -1,
        attachments,
        isMms = attachments.isNotEmpty(),
        messageId = messageId,
    )
    if (sentByPbx) return

    // Falls back to the default SmsManager when the system service lookup gives null.
    val smsManager = getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
    // divideMessage splits the text by the SMS length limit, and a single part is sent through
    // sendTextMessage with the original text.
    val parts = smsManager.divideMessage(text)
    addresses.forEach { address ->
        if (parts.size > 1) {
            // Only the text goes out on this path, once per address, with no sent or delivery
            // intents.
            smsManager.sendMultipartTextMessage(address, null, parts, null, null)
        } else {
            smsManager.sendTextMessage(address, null, text, null, null)
        }
    }
}
