/*
 * Parameters for one inbox sync fetch: a cursor or start time, a row limit, inbox and sender
 * filters, and a history flag.
 */
package org.priroto.messages.pbx

data class PbxInboxSyncRequest(
    val cursor: String? = null,
    val sinceEpochSeconds: Long? = null,
    val limit: Int = DEFAULT_PBX_INBOX_PAGE_SIZE,
    val inboxIds: List<String> = emptyList(),
    val senderIds: List<String> = emptyList(),
    val includeHistory: Boolean = true,
)
