/*
 * Handles PBX inbox sync broadcasts on a background thread and routes them by action. Manual and
 * periodic actions run through a fresh PbxInboxSyncCoordinator. A debug-only action writes
 * transport settings from extras into config. onReceive calls goAsync, and the finally block in
 * the background task always finishes the pending result. Sync work is wrapped so that a thrown
 * failure is logged with its context instead of escaping. Two file-level helpers turn extras into
 * a request and accept list extras in several shapes.
 */
package org.priroto.messages.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.priroto.commons.helpers.ensureBackgroundThread
import org.priroto.messages.BuildConfig
import org.priroto.messages.extensions.config
import org.priroto.messages.pbx.DEFAULT_PBX_INBOX_PAGE_SIZE
import org.priroto.messages.pbx.PbxInboxSyncCoordinator
import org.priroto.messages.pbx.PbxInboxSyncRequest
import org.priroto.messages.pbx.PbxTransportMode

class PbxInboxSyncReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PbxInboxSyncReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns. The finish call below must
        // run exactly once on every path, or the broadcast is left open.
        val pendingResult = goAsync()
        ensureBackgroundThread {
            try {
                when (intent.action) {
                    "org.priroto.messages.action.PBX_INBOX_SYNC_MANUAL" -> {
                        runSyncActionSafely(pendingResult, intent, actionLabel = "manual") {
                            handleManual(context, intent)
                        }
                    }
                    "org.priroto.messages.action.PBX_INBOX_SYNC_PERIODIC" -> {
                        runSyncActionSafely(pendingResult, intent, actionLabel = "periodic") {
                            handlePeriodic(context)
                        }
                    }
                    "org.priroto.messages.action.PBX_INBOX_SYNC_DEBUG_CONFIG" -> {
                        // The config seed is not wrapped in runSyncActionSafely, so its exceptions
                        // skip that detailed log and only pass through the finally.
                        handleRuntimeConfigSeed(context, intent)
                    }
                    else -> {
                        Log.w(TAG, "Unhandled PBX inbox sync action: ${intent.action}")
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * Only non-blank extras overwrite config; missing or blank ones leave the stored value
     * unchanged. Release builds return before reading anything.
     */
    private fun handleRuntimeConfigSeed(
        context: Context,
        intent: Intent,
    ) {
        if (!BuildConfig.DEBUG) {
            Log.w(TAG, "PBX runtime config seed ignored: build is not debug")
            return
        }

        val config = context.config
        val endpoint = intent.getStringExtra("org.priroto.messages.extra.PBX_INBOX_ENDPOINT")
        val token = intent.getStringExtra("org.priroto.messages.extra.PBX_INBOX_TOKEN")
        val sender = intent.getStringExtra("org.priroto.messages.extra.PBX_INBOX_SENDER")
        val senderIds = intent.getStringListExtraCompat("org.priroto.messages.extra.PBX_INBOX_SENDER_IDS")
        val inboxPath = intent.getStringExtra("org.priroto.messages.extra.PBX_INBOX_PATH")
        val mode = intent.getStringExtra("org.priroto.messages.extra.PBX_INBOX_MODE")

        // Computed before any write. A clear-cursor flag alone counts as an update. It only
        // decides whether the summary is logged, because the writes below happen either way.
        val hasAnyUpdate = listOf(endpoint, token, sender, inboxPath, mode).any { !it.isNullOrBlank() } ||
            senderIds.isNotEmpty() ||
            intent.getBooleanExtra("org.priroto.messages.extra.PBX_INBOX_CLEAR_CURSOR", false)

        val endpointUpdated = !endpoint.isNullOrBlank()
        if (endpointUpdated) {
            config.pbxTransportEndpoint = endpoint
        }

        val tokenUpdated = !token.isNullOrBlank()
        if (tokenUpdated) {
            config.pbxTransportToken = token
        }

        if (!sender.isNullOrBlank()) {
            config.pbxTransportSender = sender
        }
        // The id list and the single sender are registered together, for example ids [a, b] plus
        // sender c gives [a, b, c]. A blank but non-null sender is still added, and with neither
        // present an empty list is passed.
        config.registerPbxSenders(senderIds + listOfNotNull(sender))

        if (!inboxPath.isNullOrBlank()) {
            config.pbxInboxSyncPath = inboxPath
        }

        // An explicit mode extra wins. Without one, a new endpoint or token switches the stored
        // mode to PBX. For example, sending only a token while the mode is something else turns
        // PBX on.
        val modeUpdated = !mode.isNullOrBlank()
        if (modeUpdated) {
            config.pbxTransportMode = PbxTransportMode.fromValue(mode)
        } else if ((endpointUpdated || tokenUpdated) && config.pbxTransportMode != PbxTransportMode.PBX) {
            config.pbxTransportMode = PbxTransportMode.PBX
        }

        // Read with the same false default used in hasAnyUpdate. Clearing stores an empty string,
        // not null.
        val shouldClearCursor = intent.getBooleanExtra("org.priroto.messages.extra.PBX_INBOX_CLEAR_CURSOR", false)
        if (shouldClearCursor) {
            config.pbxInboxSyncCursor = ""
        }

        // Reached after all writes, so returning here only skips the summary log.
        if (!hasAnyUpdate) {
            Log.w(TAG, "PBX runtime config seed received with no values set")
            return
        }

        // Read back after the updates, so the log shows the mode as actually stored rather than
        // the raw extra.
        val transportConfig = config.pbxTransportConfig
        Log.i(
            TAG,
            "PBX runtime config seeded (debug): mode=${transportConfig.mode.value} " +
                "endpointSet=$endpointUpdated tokenSet=$tokenUpdated senderSet=${!sender.isNullOrBlank()} " +
                "senderIds=${senderIds.size} " +
                "inboxPathSet=${!inboxPath.isNullOrBlank()} clearCursor=$shouldClearCursor",
        )

        // Only a warning: the settings stay applied even when the resulting mode does not enable
        // PBX.
        if (!transportConfig.mode.isPbxEnabled) {
            Log.w(
                TAG,
                "PBX runtime config seed applied while mode is not 'pbx' " +
                    "(mode=${transportConfig.mode.value})",
            )
        }
    }

    private fun handleManual(
        context: Context,
        intent: Intent,
    ) {
        // A new coordinator is built per broadcast, so nothing held in it carries over between
        // broadcasts.
        val coordinator = PbxInboxSyncCoordinator(context)
        // The request is parsed before the gate check, so extras are read even when the sync is
        // then skipped.
        val request = coordinator.requestFromIntentExtras(intent)
        if (!coordinator.isSyncEnabled()) {
            Log.w(TAG, "Manual PBX inbox sync skipped: sync gate disabled")
            return
        }

        val runResult = coordinator.runManualSync(request)
        // A null run result or batch is logged as zero counts and a null cursor, the same as an
        // empty pull.
        val pulledMessages = runResult?.batch?.messages?.size ?: 0
        val pulledConversations = runResult?.batch?.conversations?.size ?: 0
        val persistedMessages = runResult?.persistedMessages ?: 0
        val persistedConversations = runResult?.persistedConversations ?: 0
        val nextCursor = runResult?.batch?.nextCursor
        Log.i(
            TAG,
            "Manual PBX inbox sync run result: pulled $pulledMessages msgs / $pulledConversations conv candidates, " +
                "persisted $persistedMessages msgs / $persistedConversations convs, nextCursor=$nextCursor",
        )
    }

    /**
     * Reads no extras; the coordinator decides what a periodic run requests.
     */
    private fun handlePeriodic(context: Context) {
        val coordinator = PbxInboxSyncCoordinator(context)
        if (!coordinator.isSyncEnabled()) {
            Log.w(TAG, "Periodic PBX inbox sync skipped: sync gate disabled")
            return
        }

        val runResult = coordinator.runPeriodicSync()
        val pulledMessages = runResult?.batch?.messages?.size ?: 0
        val pulledConversations = runResult?.batch?.conversations?.size ?: 0
        val persistedMessages = runResult?.persistedMessages ?: 0
        val persistedConversations = runResult?.persistedConversations ?: 0
        val nextCursor = runResult?.batch?.nextCursor
        Log.i(
            TAG,
            "Periodic PBX inbox sync run result: pulled $pulledMessages msgs / $pulledConversations convs, " +
                "persisted $persistedMessages msgs / $persistedConversations convs, nextCursor=$nextCursor",
        )
    }

    /**
     * Catches any Throwable from the block so it never leaves the receiver. The log adds the
     * result code, the result data and the sorted key names of the result and intent extras, never
     * their values.
     */
    private fun runSyncActionSafely(
        pendingResult: BroadcastReceiver.PendingResult,
        intent: Intent,
        actionLabel: String,
        block: () -> Unit,
    ) {
        try {
            block()
        } catch (throwable: Throwable) {
            // With false, no result bundle is created when none exists. A null bundle or null
            // intent extras print as [].
            val resultExtras = pendingResult.getResultExtras(false)
            val resultExtrasKeys = resultExtras?.keySet()?.sorted()?.joinToString(prefix = "[", postfix = "]") ?: "[]"
            val intentExtrasKeys = intent.extras?.keySet()?.sorted()?.joinToString(prefix = "[", postfix = "]") ?: "[]"

            Log.e(
                TAG,
                "PBX inbox sync receiver failure action=$actionLabel " +
                    "intentAction=${intent.action} resultCode=${pendingResult.resultCode} " +
                    "resultData=${pendingResult.resultData} resultExtras=$resultExtrasKeys " +
                    "intentExtras=$intentExtrasKeys",
                throwable,
            )
        }
    }
}

/**
 * Defaults when extras are absent: no time filter, limit 100, history included.
 */
private fun PbxInboxSyncCoordinator.requestFromIntentExtras(intent: Intent): PbxInboxSyncRequest {
    // -1 marks a missing value; any negative epoch becomes null below rather than a filter.
    val since = intent.getLongExtra("org.priroto.messages.extra.PBX_INBOX_SINCE_EPOCH", -1L)
    // A blank cursor becomes null, the same as a missing extra.
    val rawCursor = intent.getStringExtra("org.priroto.messages.extra.PBX_INBOX_CURSOR")?.takeIf { it.isNotBlank() }
    // A limit of 0 or below is raised to 1, so -5 requests one item.
    val rawLimit = intent.getIntExtra("org.priroto.messages.extra.PBX_INBOX_LIMIT", DEFAULT_PBX_INBOX_PAGE_SIZE)
    // Both id lists are empty, never null, when their extras are missing.
    val requestedInboxIds = intent.getStringListExtraCompat("org.priroto.messages.extra.PBX_INBOX_IDS")
    val requestedSenderIds = intent.getStringListExtraCompat("org.priroto.messages.extra.PBX_INBOX_SENDER_IDS")
    val includeHistory = intent.getBooleanExtra("org.priroto.messages.extra.PBX_INBOX_INCLUDE_HISTORY", true)
    // Arguments in order: cursor, since, limit, inbox ids, sender ids, history flag. For example,
    // a since of 0 is kept as a filter, while the -1 default becomes null.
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
    // A missing key or a null value gives an empty list. The untyped get is what lets the when
    // below accept several shapes.
    val value = extras?.get(key) ?: return arrayListOf()
    // Any other type, such as an int extra, gives an empty list.
    return when (value) {
        is Array<*> -> {
            // Non-string elements are dropped without error, so ["a", 1] keeps only "a".
            value.filterIsInstance<String>()
        }

        is Iterable<*> -> {
            // Lists and other iterables follow the same rule as arrays.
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
