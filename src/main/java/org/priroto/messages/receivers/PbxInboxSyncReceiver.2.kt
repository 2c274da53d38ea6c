package org.priroto.messages.receivers

import android.content.Intent
import org.priroto.messages.pbx.PbxInboxSyncCoordinator
import org.priroto.messages.pbx.PbxInboxSyncRequest

/**
 * Defaults when extras are absent: no time filter, limit 100, history included.
 */
private fun PbxInboxSyncCoordinator.requestFromIntentExtras(intent: Intent): PbxInboxSyncRequest {
    // -1 marks a missing value; any negative epoch becomes null below rather than a filter.
    val since = intent.getLongExtra("org.priroto.messages.extra.PBX_INBOX_SINCE_EPOCH", -1L)
    val rawCursor = intent.getStringExtra("org.priroto.messages.extra.PBX_INBOX_CURSOR")?.takeIf { it.isNotBlank() }
    // A limit of 0 or below is raised to 1, so -5 requests one item.
    val rawLimit = intent.getIntExtra("org.priroto.messages.extra.PBX_INBOX_LIMIT", 100)
    val requestedInboxIds = intent.getStringListExtraCompat("org.priroto.messages.extra.PBX_INBOX_IDS")
    val requestedSenderIds = intent.getStringListExtraCompat("org.priroto.messages.extra.PBX_INBOX_SENDER_IDS")
    val includeHistory = intent.getBooleanExtra("org.priroto.messages.extra.PBX_INBOX_INCLUDE_HISTORY", true)
    return PbxInboxSyncRequest(
        rawCursor,
        since.takeIf { it >= 0L },
        rawLimit.coerceAtLeast(1),
        requestedInboxIds,
        requestedSenderIds,
        includeHistory,
    )
}

// Accepts string arrays, lists or a comma separated string; returns trimmed, non-blank, distinct values
private fun Intent.getStringListExtraCompat(key: String): ArrayList<String> {
    val value = extras?.get(key) ?: return arrayListOf()
    return when (value) {
        is Array<*> -> {
            value.filterIsInstance<String>()
        }

        is Iterable<*> -> {
            value.filterIsInstance<String>()
        }

        is String -> {
            // For example " a, ,b,a" yields [a, b] after trimming and de-duplication.
            value.split(',')
        }

        else -> emptyList()
    }
        .mapNotNull { it.trim().takeIf { normalized -> normalized.isNotBlank() } }
        .distinct()
        .toCollection(arrayListOf())
}
