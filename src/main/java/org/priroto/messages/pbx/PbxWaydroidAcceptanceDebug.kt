/*
 * Runs a one-time PBX inbox sync check in debug builds and writes the outcome as JSON under the
 * app's data directory. maybeRun checks the gate and claims a single start under a lock. It then
 * writes a "starting" slice file and hands the work to a background thread. That thread seeds
 * config, runs two manual syncs and overwrites the slice file with sync counts, database counts
 * and stored proof values. recordUiSnapshot writes the conversation list to a separate file,
 * either called directly or at the end of a run. Both writers go through export.
 */
package org.priroto.messages.pbx

import android.content.Context
import android.util.Log
import java.io.File
import org.priroto.messages.BuildConfig
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.gson.gson
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.models.Conversation

/**
 * Debug-only Waydroid acceptance slice for PBX inbox sync.
 *
 * This path is gated on BuildConfig.DEBUG and a ".debug" package suffix.
 */
object PbxWaydroidAcceptanceDebug {
    private const val TAG = "PbxWaydroidAcceptance"
    private const val EXPORT_DIR_NAME = "pbx-acceptance"
    private const val SLICE_FILE_NAME = "slice.json"
    private const val UI_FILE_NAME = "ui.json"

    private const val FIXTURE_ENDPOINT = BuildConfig.PBX_FIXTURE_ENDPOINT
    private const val FIXTURE_PATH = "/messages/inbox"
    private const val FIXTURE_TOKEN = "pbxmsg-read-fixture"
    private const val FIXTURE_SENDER = "+15550100199"

    /**
     * Together with the synchronized check-and-set in maybeRun, this lets the slice start at most
     * once per process. It is never reset, so every later call returns early.
     */
    @Volatile
    private var started = false

    fun maybeRun(context: Context) {
        if (!isEnabled(context)) {
            return
        }

        // The check and the set sit under one lock, so two concurrent callers cannot both pass.
        // Only the first call continues.
        synchronized(this) {
            if (started) {
                return
            }
            started = true
        }

        // This write happens on the caller's thread before the worker starts, so the file reads
        // "starting" even if the run never finishes. runSlice later replaces it with the full
        // summary.
        export(
            context = context,
            fileName = SLICE_FILE_NAME,
            payload = mapOf(
                "status" to "starting",
                "startedAtEpochMs" to System.currentTimeMillis(),
                "endpoint" to FIXTURE_ENDPOINT,
                "path" to FIXTURE_PATH,
                "tokenAlias" to FIXTURE_TOKEN,
                "sender" to FIXTURE_SENDER,
            ),
        )

        // A plain thread keeps the sleeps and the network sync off the caller's thread.
        Thread {
            runSlice(context)
        }.start()
    }

    /**
     * Only the first 12 titles are exported. An empty list writes a count of 0 and an empty title
     * array.
     */
    fun recordUiSnapshot(context: Context, conversations: List<Conversation>) {
        if (!isEnabled(context)) {
            return
        }

        export(
            context = context,
            fileName = UI_FILE_NAME,
            payload = mapOf(
                "recordedAtEpochMs" to System.currentTimeMillis(),
                "visibleConversationCount" to conversations.size,
                "visibleConversationTitles" to conversations.take(12).map { it.title },
            ),
        )
    }

    /**
     * Builds one insertion-ordered map, so the JSON keys keep this order. Both success and failure
     * end by exporting it to the slice file, with status "ok" or "error".
     */
    private fun runSlice(context: Context) {
        val summary = linkedMapOf<String, Any?>()
        summary["startedAtEpochMs"] = System.currentTimeMillis()
        summary["endpoint"] = FIXTURE_ENDPOINT
        summary["path"] = FIXTURE_PATH
        summary["tokenAlias"] = FIXTURE_TOKEN
        summary["sender"] = FIXTURE_SENDER
        summary["mode"] = PbxTransportMode.PBX.value

        try {
            // Config is written before the coordinator is built, so the sync reads the fixture
            // endpoint, token, sender and path. It also starts from an empty cursor and cleared
            // proof values.
            seedRuntimeConfig(context)

            // Fixed pauses of 2.5 s here and 1.2 s between the runs space the calls out. They wait
            // on no signal.
            Thread.sleep(2_500)

            val coordinator = PbxInboxSyncCoordinator(context)
            // Arguments in order: no cursor, no since filter, limit 5, no inbox or sender filters,
            // history included. Both runs send this same request.
            val request = PbxInboxSyncRequest(null, null, 5, emptyList(), emptyList(), true)

            // The second run reuses the coordinator after the first, so comparing run1 and run2 in
            // the export shows what a repeated pull does.
            val run1 = coordinator.runManualSync(request)
            Thread.sleep(1_200)
            val run2 = coordinator.runManualSync(request)

            val conversations = context.conversationsDB.getNonArchived()
            val messages = context.messagesDB.getAll()

            summary["status"] = "ok"
            summary["completedAtEpochMs"] = System.currentTimeMillis()
            summary["run1"] = run1.toExportMap()
            summary["run2"] = run2.toExportMap()
            summary["dbMessageCount"] = messages.size
            summary["dbConversationCount"] = conversations.size
            summary["dbConversationTitles"] = conversations.take(12).map { it.title }
            summary["lastProofJson"] = context.config.pbxInboxSyncLastProofJson
            summary["lastProofMessageCount"] = context.config.pbxInboxSyncLastProofMessageCount
            summary["lastProofConversationCount"] = context.config.pbxInboxSyncLastProofConversationCount

            // This UI file is built from the database's non-archived conversations, not from what
            // a screen shows.
            recordUiSnapshot(context, conversations)
            export(context, SLICE_FILE_NAME, summary)
        } catch (t: Throwable) {
            Log.e(TAG, "Waydroid acceptance slice failed", t)
            summary["status"] = "error"
            summary["failedAtEpochMs"] = System.currentTimeMillis()
            summary["error"] = t.toString()
            summary["stacktrace"] = Log.getStackTraceString(t)
            summary["lastProofJson"] = context.config.pbxInboxSyncLastProofJson
            summary["lastProofMessageCount"] = context.config.pbxInboxSyncLastProofMessageCount
            summary["lastProofConversationCount"] = context.config.pbxInboxSyncLastProofConversationCount
            export(context, SLICE_FILE_NAME, summary)
        }
    }

    private fun seedRuntimeConfig(context: Context) {
        context.config.apply {
            pbxTransportMode = PbxTransportMode.PBX
            pbxTransportEndpoint = FIXTURE_ENDPOINT
            pbxTransportToken = FIXTURE_TOKEN
            pbxTransportSender = FIXTURE_SENDER
            pbxInboxSyncPath = FIXTURE_PATH
            pbxInboxSyncCursor = ""
            pbxInboxSyncLastProofJson = ""
            pbxInboxSyncLastProofRunEpochMs = 0L
            pbxInboxSyncLastProofMessageCount = 0
            pbxInboxSyncLastProofConversationCount = 0
        }
    }

    /**
     * Overwrites the named file on every call. With ownerOnly false, setReadable and setExecutable
     * grant read and traverse rights to all users on the data directory, the export directory and
     * the file.
     */
    private fun export(context: Context, fileName: String, payload: Any?) {
        val baseDir = File(context.applicationInfo.dataDir)
        val outDir = File(baseDir, EXPORT_DIR_NAME)
        baseDir.setReadable(true, false)
        baseDir.setExecutable(true, false)
        if (!outDir.exists()) {
            outDir.mkdirs()
        }
        outDir.setReadable(true, false)
        outDir.setExecutable(true, false)

        val out = File(outDir, fileName)
        out.writeText(gson.toJson(payload))
        out.setReadable(true, false)
    }

    /**
     * Both must hold: a debug build and a package name ending in ".debug".
     */
    private fun isEnabled(context: Context): Boolean {
        return BuildConfig.DEBUG && context.packageName.endsWith(".debug")
    }

    /**
     * Every field falls back when the result or its batch is null: counts become 0, cursorUpdated
     * becomes false, and nextCursor and hasMore become null.
     */
    private fun PbxInboxSyncRunResult?.toExportMap(): Map<String, Any?> {
        val batch = this?.batch
        return mapOf(
            "pulledMessages" to (batch?.messages?.size ?: 0),
            "pulledConversations" to (batch?.conversations?.size ?: 0),
            "persistedMessages" to (this?.persistedMessages ?: 0),
            "persistedConversations" to (this?.persistedConversations ?: 0),
            "nextCursor" to batch?.nextCursor,
            "cursorUpdated" to (this?.cursorUpdated ?: false),
            "hasMore" to batch?.hasMore,
        )
    }
}
