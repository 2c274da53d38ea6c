/*
 * Pulls inbox pages from a sync service and keeps a resumable cursor in the app config. runOnce
 * reads the saved cursor and passes it, with the fetch function and a cursor writer, to
 * executePbxInboxSyncRun. That function resolves the starting request once, then loops: fetch a
 * page, optionally persist it, decide whether the stored cursor changes, and follow next cursors
 * while a full history drain applies. The cursor is written after each page, so an interrupted run
 * resumes from the last page reached.
 */
package org.priroto.messages.pbx

import android.content.Context
import org.priroto.messages.extensions.config

class PbxInboxSyncRunner(
    private val context: Context,
    private val syncService: PbxInboxSyncService = PbxInboxSyncService(context),
) {
    /**
     * The optional callback returns persisted conversation and message counts for one page;
     * without it the caller must persist the rows of the returned batch.
     */
    fun runOnce(
        request: PbxInboxSyncRequest = defaultRequest(),
        persistCandidates: ((PbxNormalizedInboxSyncBatch) -> Pair<Int, Int>)? = null,
    ): PbxInboxSyncRunResult {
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
        // An empty cursor lets resolveEffectiveSyncRequest substitute the saved cursor whenever
        // one is stored.
        return PbxInboxSyncRequest(cursor = "")
    }
}

/**
 * Counts accumulate across all pages. With a persist callback the result carries only the last
 * batch; without one it carries the rows of every page, which the caller must persist.
 */
internal fun executePbxInboxSyncRun(
    request: PbxInboxSyncRequest,
    savedCursor: String,
    fetchBatch: (PbxInboxSyncRequest) -> PbxNormalizedInboxSyncBatch,
    persistCandidates: ((PbxNormalizedInboxSyncBatch) -> Pair<Int, Int>)? = null,
    storeCursor: (String) -> Unit = {},
    maxHistoryPages: Int = MAX_PBX_HISTORY_DRAIN_PAGES,
): PbxInboxSyncRunResult {
    val resolvedRequest = resolveEffectiveSyncRequest(request = request, savedCursor = savedCursor)
    // Decided from the resolved request, so resuming from a saved cursor always drains history.
    val drainFullHistory = shouldDrainFullHistoryChain(resolvedRequest)
    // Cursors already followed; a server cycling back to one ends the loop instead of refetching
    // pages.
    val seenCursors = linkedSetOf<String>()
    var currentRequest = resolvedRequest
    var currentSavedCursor = savedCursor
    var finalResult: PbxInboxSyncRunResult? = null
    var persistedConversations = 0
    var persistedMessages = 0
    var cursorUpdated = false
    var pagesFetched = 0

    while (true) {
        pagesFetched += 1
        val batch = fetchBatch(currentRequest)
        val candidateCounts = persistCandidates?.invoke(batch) ?: (0 to 0)
        persistedConversations += candidateCounts.first
        persistedMessages += candidateCounts.second
        // Pages no callback persisted stay in the result, since the cursor moves past them. A row
        // seen on more than one page keeps its latest version.
        val resultBatch = finalResult?.batch?.takeIf { persistCandidates == null }?.let { earlier ->
            batch.copy(
                messages = (earlier.messages + batch.messages).associateBy { it.syntheticMessageId }.values.toList(),
                conversations = (earlier.conversations + batch.conversations).associateBy { it.threadId }.values.toList(),
            )
        } ?: batch

        val cursorPersistence = resolvePersistedSyncCursor(
            savedCursor = currentSavedCursor,
            effectiveRequestCursor = currentRequest.cursor,
            responseNextCursor = batch.nextCursor,
        )
        // Only a changed cursor goes through storeCursor, and once set, cursorUpdated stays true
        // for the rest of the run.
        if (cursorPersistence.updated) {
            storeCursor(cursorPersistence.storedCursor)
            currentSavedCursor = cursorPersistence.storedCursor
            cursorUpdated = true
        } else {
            currentSavedCursor = cursorPersistence.storedCursor
        }

        finalResult = PbxInboxSyncRunResult(
            batch = resultBatch,
            persistedConversations = persistedConversations,
            persistedMessages = persistedMessages,
            cursorUpdated = cursorUpdated,
        )

        // Keep paging through history while the server hands out new cursors, bounded by the page limit
        // and stopping on a repeated cursor.
        val nextCursor = batch.nextCursor.orEmpty().trim()
        // seenCursors.add runs last, so a cursor is recorded only when every other check passed;
        // with the default limit of 100, after the 100th fetch pagesFetched < 100 fails and the
        // loop stops.
        val shouldContinueHistoryDrain =
            drainFullHistory &&
                nextCursor.isNotEmpty() &&
                pagesFetched < maxHistoryPages &&
                seenCursors.add(nextCursor)

        if (!shouldContinueHistoryDrain) {
            return finalResult
        }

        // Follow-up pages are cursor-driven: the time filter is dropped and history stays on.
        currentRequest = currentRequest.copy(
            cursor = nextCursor,
            sinceEpochSeconds = null,
            includeHistory = true,
        )
    }
}

internal const val MAX_PBX_HISTORY_DRAIN_PAGES = 100

/**
 * A time-bounded request fetches one page; only open-ended history requests follow cursors.
 */
internal fun shouldDrainFullHistoryChain(request: PbxInboxSyncRequest): Boolean {
    return request.includeHistory && request.sinceEpochSeconds == null
}

internal fun resolveEffectiveSyncRequest(
    request: PbxInboxSyncRequest,
    savedCursor: String,
): PbxInboxSyncRequest {
    val requestCursor = request.cursor.orEmpty().trim()
    val storedCursor = savedCursor.trim()
    val shouldResumeFromSavedCursor = requestCursor.isEmpty() && storedCursor.isNotEmpty()
    // Example: request cursor blank and saved "abc" gives cursor "abc", no since value and history
    // on; with nothing saved the cursor becomes empty while the since value and history flag stay
    // as given.
    val resolvedCursor = when {
        requestCursor.isNotEmpty() -> requestCursor
        shouldResumeFromSavedCursor -> storedCursor
        request.sinceEpochSeconds != null -> ""
        else -> requestCursor
    }

    return request.copy(
        cursor = resolvedCursor,
        sinceEpochSeconds = if (shouldResumeFromSavedCursor) null else request.sinceEpochSeconds,
        includeHistory = if (shouldResumeFromSavedCursor) true else request.includeHistory,
    )
}

internal fun resolvePersistedSyncCursor(
    savedCursor: String,
    effectiveRequestCursor: String?,
    responseNextCursor: String?,
): PbxSyncCursorPersistence {
    val normalizedSavedCursor = savedCursor.trim()
    val normalizedRequestCursor = effectiveRequestCursor.orEmpty().trim()
    val normalizedNextCursor = responseNextCursor.orEmpty().trim()

    // Example with saved "a": a next cursor "b" stores "b" as updated; a blank next after a
    // request with "a" clears it; a blank next after any other request keeps "a" unchanged.
    return when {
        normalizedNextCursor.isNotBlank() -> PbxSyncCursorPersistence(
            storedCursor = normalizedNextCursor,
            updated = normalizedNextCursor != normalizedSavedCursor,
        )
        // The saved cursor was used and the server returned no follow-up, so clear it.
        normalizedSavedCursor.isNotBlank() && normalizedRequestCursor == normalizedSavedCursor -> {
            PbxSyncCursorPersistence(
                storedCursor = "",
                updated = true,
            )
        }
        else -> PbxSyncCursorPersistence(
            storedCursor = normalizedSavedCursor,
            updated = false,
        )
    }
}
