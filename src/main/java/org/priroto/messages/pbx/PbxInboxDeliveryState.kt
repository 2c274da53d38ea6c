/*
 * Delivery states of a PBX message, parsed from synonym strings, case and spacing ignored.
 */
package org.priroto.messages.pbx

import java.util.Locale

enum class PbxInboxDeliveryState {
    PENDING,
    SENT,
    DELIVERED,
    FAILED,
    READ,
    UNKNOWN;

    companion object {
        fun fromValue(value: String?): PbxInboxDeliveryState {
            // Null or unmatched text gives UNKNOWN; " Queued " trims and lowercases to "queued",
            // giving PENDING.
            return when (value?.trim()?.lowercase(locale = Locale.ROOT)) {
                "pending", "queued", "accepted" -> PENDING
                "sent", "submitted" -> SENT
                "delivered" -> DELIVERED
                "failed", "undeliverable", "error" -> FAILED
                "read", "seen" -> READ
                else -> UNKNOWN
            }
        }
    }
}
