/*
 * Bundles a sync request, its response envelope, and the normalized message and conversation
 * candidates.
 */
package org.priroto.messages.pbx

data class PbxNormalizedInboxSyncBatch(
    val request: PbxInboxSyncRequest,
    val response: PbxInboxResponseEnvelope,
    val messages: List<PbxNormalizedMessageCandidate>,
    val conversations: List<PbxNormalizedConversationCandidate>,
) {
    /**
     * Read through from the response, so paging state always matches it.
     */
    val nextCursor: String?
        get() = response.nextCursor

    val hasMore: Boolean
        get() = response.hasMore

    /**
     * True if either list is non-empty.
     */
    val hasPersistableRows: Boolean
        get() = messages.isNotEmpty() || conversations.isNotEmpty()
}
