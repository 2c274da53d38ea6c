@file:JvmName("MessagingUtilsKt")

package org.priroto.messages.messaging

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
