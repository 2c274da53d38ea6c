@file:JvmName("PbxInboxSyncServiceKt")

package org.priroto.messages.pbx

/**
 * The request's own IDs win after trim and dedupe, e.g. [" a ", "a", ""] becomes ["a"]. Defaults
 * apply only if none remain. If both are empty, the request is returned unchanged.
 */
internal fun PbxInboxSyncRequest.withDefaultSenderIds(
    defaultSenderIds: List<String>,
): PbxInboxSyncRequest {
    val normalizedSenderIds = senderIds
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
    if (normalizedSenderIds.isNotEmpty()) {
        return copy(senderIds = normalizedSenderIds)
    }

    val normalizedDefaults = defaultSenderIds
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
    if (normalizedDefaults.isEmpty()) {
        return this
    }

    return copy(senderIds = normalizedDefaults)
}
