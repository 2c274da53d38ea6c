/*
 * Direction of a PBX message, parsed case-insensitively from synonym strings after trimming.
 */
package org.priroto.messages.pbx

import java.util.Locale

enum class PbxInboxDirection {
    INBOUND,
    OUTBOUND,
    UNKNOWN;

    companion object {
        fun fromValue(value: String?): PbxInboxDirection {
            // Null or unmatched text gives UNKNOWN; note "sent" means OUTBOUND here.
            return when (value?.trim()?.lowercase(locale = Locale.ROOT)) {
                "inbound", "incoming", "customer", "received", "rx" -> INBOUND
                "outbound", "outgoing", "agent", "sent", "tx" -> OUTBOUND
                else -> UNKNOWN
            }
        }
    }
}
