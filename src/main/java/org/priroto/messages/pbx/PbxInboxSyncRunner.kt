package org.priroto.messages.pbx

import android.content.Context
import org.priroto.messages.extensions.config

class PbxInboxSyncRunner(
    private val context: Context,
    private val syncService: PbxInboxSyncService = PbxInboxSyncService(context),
) {
    fun runOnce(
        request: PbxInboxSyncRequest = defaultRequest(),
        persistCandidates: ((PbxNormalizedInboxSyncBatch) -> Pair<Int, Int>)? = null,
    ): PbxInboxSyncRunResult {
        // Read once per run; later pages track the cursor inside the loop instead of rereading
        // config.
        val savedCursor = context.config.pbxInboxSyncCursor
        return executePbxInboxSyncRun(
            request = request,
            savedCursor = savedCursor,
            fetchBatch = syncService::fetchAndMap,
            persistCandidates = persistCandidates,
            storeCursor = { cursor -> context.config.pbxInboxSyncCursor = cursor },
        )
    }

    fun defaultRequest(): PbxInboxSyncRequest {
        // An empty cursor resumes from any saved cursor. Otherwise, with no since-time, it drains
        // history from the start.
        return PbxInboxSyncRequest(cursor = "")
    }
}
