package org.priroto.messages.pbx

import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.helpers.Config

const val PBX_SYNC_LOOKBACK_SECONDS = 300
const val PBX_CURSOR_RECOVERY_GENERATION = 1
const val PBX_CURSOR_RECOVERY_MAX_LOCAL_CONVERSATIONS = 2

internal fun Config.toManualSyncRequest(): PbxInboxSyncRequest {
    return buildPbxSyncRequest(pbxSyncRequestSeed())
}

private fun Config.toPeriodicSyncRequest(): PbxInboxSyncRequest {
    return buildPbxSyncRequest(pbxSyncRequestSeed())
}

/**
 * Fixed page limit of 100, with empty inbox and sender filters.
 */
fun buildPbxSyncRequest(syncSeed: PbxSyncRequestSeed): PbxInboxSyncRequest {
    return PbxInboxSyncRequest(
        syncSeed.cursor,
        syncSeed.sinceEpochSeconds,
        100,
        emptyList(),
        emptyList(),
        syncSeed.includeHistory,
    )
}

internal fun Config.pbxSyncRequestSeed(): PbxSyncRequestSeed {
    // Each read falls back to 0 or null on failure. A failed conversation count of 0 can therefore
    // trigger cursor recovery, and a failed message count forces full history.
    val localSyntheticMessageCount = runCatching {
        context.messagesDB.getSyntheticMessageCount()
    }.getOrDefault(0)
    val localSyntheticLatestDate = runCatching {
        context.messagesDB.getLatestSyntheticMessageDate()
    }.getOrElse { null }
    val localConversationCount = runCatching {
        context.conversationsDB.getNonArchived().size
    }.getOrDefault(0)
    return resolvePbxSyncRequestSeed(
        savedCursor = pbxInboxSyncCursor,
        syntheticMessageCount = localSyntheticMessageCount,
        latestSyntheticDate = localSyntheticLatestDate,
        localConversationCount = localConversationCount,
        completedRepairGeneration = pbxHistoryRepairGeneration,
    )
}

/**
 * The defaults (3 conversations, generation 1) never meet the recovery condition, so callers that
 * omit them keep their saved cursor.
 */
fun resolvePbxSyncRequestSeed(
    savedCursor: String,
    syntheticMessageCount: Int,
    latestSyntheticDate: Int?,
    localConversationCount: Int = 3,
    completedRepairGeneration: Int = PBX_CURSOR_RECOVERY_GENERATION,
): PbxSyncRequestSeed {
    val normalizedCursor = savedCursor.trim()
    // A saved cursor with almost no local conversations and no completed repair restarts a full history sync
    if (
        normalizedCursor.isNotBlank() &&
        completedRepairGeneration < PBX_CURSOR_RECOVERY_GENERATION &&
        localConversationCount <= PBX_CURSOR_RECOVERY_MAX_LOCAL_CONVERSATIONS
    ) {
        // The recovery seed carries the recovery generation. The condition holds only while the
        // completed generation is below it.
        return PbxSyncRequestSeed(
            cursor = "",
            sinceEpochSeconds = null,
            includeHistory = true,
            historyRepairGeneration = PBX_CURSOR_RECOVERY_GENERATION,
        )
    }

    // A non-blank saved cursor takes precedence over any time window, so since stays null.
    if (normalizedCursor.isNotBlank()) {
        return PbxSyncRequestSeed(
            cursor = normalizedCursor,
            sinceEpochSeconds = null,
            includeHistory = true,
        )
    }

    // For example, latest 1000 gives since 700, and latest 200 gives 0 after clamping. With no
    // cached messages, or a null or non-positive date, since stays null and full history is
    // requested.
    val hasNoLocalCache = syntheticMessageCount <= 0
    // Without a cursor, resume shortly before the newest cached synthetic message
    val sinceEpochSeconds = latestSyntheticDate
        ?.takeIf { !hasNoLocalCache && it > 0 }
        ?.minus(PBX_SYNC_LOOKBACK_SECONDS)
        ?.coerceAtLeast(0)
        ?.toLong()
    return PbxSyncRequestSeed(
        cursor = "",
        sinceEpochSeconds = sinceEpochSeconds,
        includeHistory = hasNoLocalCache || sinceEpochSeconds == null,
    )
}
