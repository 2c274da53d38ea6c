/*
 * Drives inbound PBX inbox sync: it checks that sync is enabled, derives a request seed from the
 * saved cursor and local database counts, runs one pass through the runner, and persists each
 * normalized batch along with a proof snapshot in config. The manual and periodic entry points
 * share the seed, run and repair-acknowledgement steps. Periodic runs come from an inexact
 * repeating alarm whose broadcast targets the sync receiver. Computing a seed has a side effect: a
 * recovery seed clears the saved cursor. The recovery generation is stored back only after a run
 * that persisted something or left the cursor unchanged.
 */
package org.priroto.messages.pbx

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.gson.gson
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.helpers.Config
import org.priroto.messages.receivers.PbxInboxSyncReceiver

/**
 * Operational coordinator for inbound-only PBX sync.
 */
class PbxInboxSyncCoordinator(private val context: Context) {
    companion object {
        private const val TAG = "PbxInboxSyncCoordinator"

        const val ACTION_MANUAL_SYNC = "org.priroto.messages.action.PBX_INBOX_SYNC_MANUAL"
        const val ACTION_PERIODIC_SYNC = "org.priroto.messages.action.PBX_INBOX_SYNC_PERIODIC"
        const val ACTION_SET_RUNTIME_CONFIG = "org.priroto.messages.action.PBX_INBOX_SYNC_DEBUG_CONFIG"

        /**
         * Of these keys, buildManualSyncIntent writes only cursor, since, limit, inbox ids, sender
         * ids and include-history.
         */
        const val EXTRA_CURSOR = "org.priroto.messages.extra.PBX_INBOX_CURSOR"
        const val EXTRA_MODE = "org.priroto.messages.extra.PBX_INBOX_MODE"
        const val EXTRA_SINCE_EPOCH_SECONDS = "org.priroto.messages.extra.PBX_INBOX_SINCE_EPOCH"
        const val EXTRA_LIMIT = "org.priroto.messages.extra.PBX_INBOX_LIMIT"
        const val EXTRA_INBOX_PATH = "org.priroto.messages.extra.PBX_INBOX_PATH"
        const val EXTRA_INBOX_IDS = "org.priroto.messages.extra.PBX_INBOX_IDS"
        const val EXTRA_SENDER_IDS = "org.priroto.messages.extra.PBX_INBOX_SENDER_IDS"
        const val EXTRA_INCLUDE_HISTORY = "org.priroto.messages.extra.PBX_INBOX_INCLUDE_HISTORY"
        const val EXTRA_ENDPOINT = "org.priroto.messages.extra.PBX_INBOX_ENDPOINT"
        const val EXTRA_TOKEN = "org.priroto.messages.extra.PBX_INBOX_TOKEN"
        const val EXTRA_SENDER = "org.priroto.messages.extra.PBX_INBOX_SENDER"
        const val EXTRA_CLEAR_CURSOR = "org.priroto.messages.extra.PBX_INBOX_CLEAR_CURSOR"

        const val DEFAULT_PBX_SYNC_INTERVAL_MINUTES = 15L

        /**
         * Caps how many message and conversation identities each proof snapshot keeps.
         */
        const val PROOF_IDENTITY_SAMPLE_LIMIT = 5
    }

    /**
     * Both collaborators are built lazily, on the first run, so a coordinator used only to
     * schedule or cancel alarms never creates them.
     */
    private val runner: PbxInboxSyncRunner by lazy { PbxInboxSyncRunner(context) }

    private val persistenceAdapter: PbxInboxSyncPersistenceAdapter by lazy { PbxInboxSyncPersistenceAdapter(context) }

    /**
     * All three must hold: the transport flag is on, the sanitized endpoint is non-blank and the
     * token is non-blank.
     */
    fun isSyncEnabled(): Boolean {
        val pbx = context.config.pbxTransportConfig
        return pbx.isPbxEnabled && pbx.sanitizedEndpoint.isNotBlank() && pbx.token.isNotBlank()
    }

    /**
     * Manual/debug trigger path.
     * Executes synchronously and returns the run summary, or null when sync is disabled.
     */
    fun runManualSync(
        request: PbxInboxSyncRequest? = null
    ): PbxInboxSyncRunResult? {
        // The seed is read even when an explicit request is passed and before the enabled check,
        // so a recovery seed clears the saved cursor even on a run that is then skipped.
        val persistedSeed = context.config.pbxSyncRequestSeed()
        val effectiveRequest = request ?: buildPbxSyncRequest(requireNotNull(persistedSeed))

        if (!isSyncEnabled()) {
            Log.w(TAG, "PBX inbound sync skipped: transport not enabled or endpoint/token missing")
            return null
        }

        val syncResult = runOnce(effectiveRequest)
        if (persistedSeed != null) {
            // A seed carrying a repair generation is marked done only if the run stored messages
            // or conversations, or did not advance the cursor. For example, 0 messages, 0
            // conversations and an updated cursor leave the generation unacknowledged, so the next
            // seed can ask for recovery again.
            persistedSeed.repairGeneration?.let { seedGeneration ->
                val shouldAcknowledge = syncResult.persistedMessages > 0 ||
                    syncResult.persistedConversations > 0 ||
                    !syncResult.cursorUpdated
                if (shouldAcknowledge) {
                    context.config.pbxHistoryRepairGeneration = seedGeneration
                }
            }
        }
        return syncResult
    }

    /**
     * Scheduled/background trigger path.
     */
    fun runPeriodicSync(
        request: PbxInboxSyncRequest? = null
    ): PbxInboxSyncRunResult? {
        // An explicit request goes through the manual path, so it gets the same seed read and
        // acknowledgement handling.
        if (request != null) {
            return runManualSync(request)
        }

        val persistedSeed = context.config.pbxSyncRequestSeed()
        val effectiveRequest = buildPbxSyncRequest(persistedSeed)

        if (!isSyncEnabled()) {
            Log.w(TAG, "PBX inbound sync skipped: transport not enabled or endpoint/token missing")
            return null
        }

        val syncResult = runOnce(effectiveRequest)
        val seedGeneration = persistedSeed.repairGeneration
        if (seedGeneration != null) {
            val shouldAcknowledge = syncResult.persistedMessages > 0 ||
                syncResult.persistedConversations > 0 ||
                !syncResult.cursorUpdated
            if (shouldAcknowledge) {
                context.config.pbxHistoryRepairGeneration = seedGeneration
            }
        }
        return syncResult
    }

    /**
     * Registers periodic sync as an inexact repeating alarm; cancels it when sync is disabled.
     */
    fun schedulePeriodicSync(intervalMinutes: Long = DEFAULT_PBX_SYNC_INTERVAL_MINUTES): Boolean {
        if (!isSyncEnabled()) {
            cancelPeriodicSync()
            return false
        }

        // Cancelling the same PendingIntent first leaves exactly one repeating alarm registered
        // for this receiver.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        val pendingIntent = periodicPendingIntent()
        alarmManager.cancel(pendingIntent)

        // Intervals below one minute are raised to one, so 0 or -5 schedule every 60000 ms. The
        // default of 15 gives 900000 ms, and the first alarm fires one full interval from now. The
        // log line prints the unclamped value.
        val intervalMillis = TimeUnit.MINUTES.toMillis(intervalMinutes.coerceAtLeast(1L))
        val firstTriggerAt = SystemClock.elapsedRealtime() + intervalMillis

        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            firstTriggerAt,
            intervalMillis,
            pendingIntent
        )

        Log.i(TAG, "PBX periodic inbound sync scheduled every ${intervalMinutes}m")
        return true
    }

    /**
     * Matches the alarm through the same broadcast PendingIntent used when scheduling, so it
     * removes the one set by schedulePeriodicSync.
     */
    fun cancelPeriodicSync() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        alarmManager.cancel(periodicPendingIntent())
        Log.i(TAG, "PBX periodic inbound sync cancelled")
    }

    /**
     * Re-arms periodic sync when PBX is enabled; cancels when disabled.
     */
    fun ensurePeriodicSyncScheduled(): Boolean = schedulePeriodicSync()

    /**
     * The default request builds a seed from config, which may clear the saved cursor as a side
     * effect.
     */
    fun buildManualSyncIntent(
        request: PbxInboxSyncRequest = context.config.toManualSyncRequest()
    ): Intent {
        return Intent(context, PbxInboxSyncReceiver::class.java).apply {
            action = ACTION_MANUAL_SYNC
            putExtra(EXTRA_CURSOR, request.cursor)
            // A null start time is written as -1 to mark it absent.
            putExtra(EXTRA_SINCE_EPOCH_SECONDS, request.sinceEpochSeconds ?: -1L)
            putExtra(EXTRA_LIMIT, request.limit)
            // The lists are copied into ArrayList because putStringArrayListExtra accepts only
            // that type.
            putStringArrayListExtra(EXTRA_INBOX_IDS, ArrayList(request.inboxIds))
            putStringArrayListExtra(EXTRA_SENDER_IDS, ArrayList(request.senderIds))
            putExtra(EXTRA_INCLUDE_HISTORY, request.includeHistory)
        }
    }

    fun buildPeriodicSyncIntent(): Intent {
        return Intent(context, PbxInboxSyncReceiver::class.java).apply {
            action = ACTION_PERIODIC_SYNC
        }
    }

    /**
     * The runner hands each normalized batch to this callback. The pair from persistBatch is read
     * as first equals conversations and second equals messages, and it is returned unchanged to
     * the runner after the proof is saved.
     */
    private fun runOnce(request: PbxInboxSyncRequest): PbxInboxSyncRunResult {
        return runner.runOnce(request) { batch ->
            val persistenceCounts = persistenceAdapter.persistBatch(batch)
            persistProofSnapshot(
                batch = batch,
                persistedMessages = persistenceCounts.second,
                persistedConversations = persistenceCounts.first
            )
            persistenceCounts
        }
    }

    private fun periodicPendingIntent(): PendingIntent {
        // FLAG_UPDATE_CURRENT with a fixed request code and intent keeps one PendingIntent
        // identity for schedule and cancel. FLAG_IMMUTABLE is required for PendingIntents on newer
        // Android versions.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(
            context,
            0,
            buildPeriodicSyncIntent(),
            pendingIntentFlags
        )
    }

    /**
     * Overwrites the previous run's proof in config: the full snapshot as JSON, plus its run time
     * and persisted counts as separate fields.
     */
    private fun persistProofSnapshot(
        batch: PbxNormalizedInboxSyncBatch,
        persistedMessages: Int,
        persistedConversations: Int
    ) {
        val snapshot = PbxInboxSyncProofSnapshot(
            ranAtEpochMs = System.currentTimeMillis(),
            requestCursor = batch.request.cursor,
            requestInboxes = batch.request.inboxIds,
            requestSenders = batch.request.senderIds,
            requestLimit = batch.request.limit,
            requestIncludeHistory = batch.request.includeHistory,
            hasMore = batch.hasMore,
            responseCursor = batch.nextCursor,
            responseMessageCount = batch.messages.size,
            responseConversationCount = batch.conversations.size,
            persistedMessageCount = persistedMessages,
            persistedConversationCount = persistedConversations,
            messageIdentity = batch.messages
                .take(PROOF_IDENTITY_SAMPLE_LIMIT)
                .map {
                    PbxInboxMessageProofIdentity(
                        messageId = it.syntheticMessageId,
                        threadId = it.threadId,
                        inboxKey = it.resolvedThread.inboxKey,
                        localSenderKey = it.resolvedThread.localSenderKey
                    )
                },
            conversationIdentity = batch.conversations
                .take(PROOF_IDENTITY_SAMPLE_LIMIT)
                .map {
                    PbxInboxConversationProofIdentity(
                        threadId = it.threadId,
                        threadKey = it.threadKey,
                        inboxKey = it.inboxKey,
                        localSenderKey = it.localSenderKey,
                        isGroupConversation = it.isGroupConversation
                    )
                }
        )

        context.config.pbxInboxSyncLastProofJson = gson.toJson(snapshot)
        context.config.pbxInboxSyncLastProofRunEpochMs = snapshot.ranAtEpochMs
        context.config.pbxInboxSyncLastProofMessageCount = snapshot.persistedMessageCount
        context.config.pbxInboxSyncLastProofConversationCount = snapshot.persistedConversationCount
    }
}

/**
 * Lookback of 300 seconds before the newest cached synthetic message, so messages near that
 * boundary are fetched again.
 */
const val PBX_SYNC_LOOKBACK_SECONDS = 300
/**
 * A stored completed generation below this value makes a saved cursor eligible for recovery.
 */
const val PBX_CURSOR_RECOVERY_GENERATION = 1
/**
 * Recovery applies only when the device has at most this many non-archived conversations.
 */
const val PBX_CURSOR_RECOVERY_MAX_LOCAL_CONVERSATIONS = 2

internal fun Config.toManualSyncRequest(): PbxInboxSyncRequest {
    return buildPbxSyncRequest(pbxSyncRequestSeed())
}

private fun Config.toPeriodicSyncRequest(): PbxInboxSyncRequest {
    return buildPbxSyncRequest(pbxSyncRequestSeed())
}

/**
 * The page size always comes from DEFAULT_PBX_INBOX_PAGE_SIZE, and the inbox and sender filters
 * are always empty, so only the cursor, the start time and the history flag vary with the seed.
 */
fun buildPbxSyncRequest(syncSeed: PbxSyncRequestSeed): PbxInboxSyncRequest {
    return PbxInboxSyncRequest(
        syncSeed.cursor,
        syncSeed.sinceEpochSeconds,
        DEFAULT_PBX_INBOX_PAGE_SIZE,
        emptyList(),
        emptyList(),
        syncSeed.includeHistory,
    )
}

/**
 * Each database read falls back on failure, to 0 for the counts and null for the latest date. A
 * failed message count therefore looks like an empty cache and leads to a history request when no
 * cursor is saved.
 */
internal fun Config.pbxSyncRequestSeed(): PbxSyncRequestSeed {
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
    ).also {
        // A blank request cursor resumes from the saved one, so a recovery seed drops it to restart.
        if (it.repairGeneration != null) pbxInboxSyncCursor = ""
    }
}

/**
 * The defaults of 3 conversations and a completed generation of 1 both disable the recovery
 * branch, so callers must pass real values to reach it.
 */
fun resolvePbxSyncRequestSeed(
    savedCursor: String,
    syntheticMessageCount: Int,
    latestSyntheticDate: Int?,
    localConversationCount: Int = 3,
    completedRepairGeneration: Int = PBX_CURSOR_RECOVERY_GENERATION,
): PbxSyncRequestSeed {
    // Trimming makes a whitespace-only cursor count as blank. A cursor of " abc " is resumed as
    // "abc".
    val normalizedCursor = savedCursor.trim()
    // A saved cursor with almost no local conversations and no completed repair restarts a full history sync
    if (
        normalizedCursor.isNotBlank() &&
        completedRepairGeneration < PBX_CURSOR_RECOVERY_GENERATION &&
        localConversationCount <= PBX_CURSOR_RECOVERY_MAX_LOCAL_CONVERSATIONS
    ) {
        // For example, a cursor of "abc" with a completed generation of 0 and 2 conversations
        // yields a blank cursor, no start time, history on and generation 1. With 3 conversations,
        // the next branch resumes from "abc" instead.
        return PbxSyncRequestSeed(
            cursor = "",
            sinceEpochSeconds = null,
            includeHistory = true,
            repairGeneration = PBX_CURSOR_RECOVERY_GENERATION,
        )
    }

    if (normalizedCursor.isNotBlank()) {
        return PbxSyncRequestSeed(
            cursor = normalizedCursor,
            sinceEpochSeconds = null,
            includeHistory = true,
        )
    }

    // A cached count of 10 with a latest date of 1000 gives a start of 700 and no history. A
    // latest date of 200 gives -100, which is clamped to 0. A count of 0, or a null or
    // non-positive date, gives no start time, so history is included.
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
