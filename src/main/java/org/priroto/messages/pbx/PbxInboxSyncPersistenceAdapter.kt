package org.priroto.messages.pbx

import org.priroto.messages.helpers.mergeAllowedPbxSenders
import org.priroto.messages.helpers.normalizeAllowedPbxSender

/**
 * Only time-window syncs notify; cursor-based and full-history syncs stay silent.
 */
fun shouldEmitPbxSyncNotifications(request: PbxInboxSyncRequest): Boolean {
    return request.sinceEpochSeconds != null
}

fun collectPersistablePbxThreadSenders(
    conversations: Collection<PbxNormalizedConversationCandidate>,
): List<Pair<Long, String>> {
    // Drops senders that normalize to blank and threads whose id is not positive.
    return conversations.mapNotNull { conversation ->
        normalizeAllowedPbxSender(conversation.localSenderAddress)
            .takeIf { it.isNotBlank() }
            ?.takeIf { conversation.threadId > 0L }
            ?.let { sanitizedSender -> conversation.threadId to sanitizedSender }
    }
}

/**
 * Draws on both message and conversation senders, merged into an empty base list.
 */
fun collectRegisterablePbxSenders(
    batch: PbxNormalizedInboxSyncBatch,
): List<String> {
    return mergeAllowedPbxSenders(
        emptyList(),
        batch.messages.map { it.localSender.address } +
            batch.conversations.map { it.localSenderAddress },
        "",
    )
}
