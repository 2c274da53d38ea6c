/*
 * Pairs the request URL and raw payload with the parsed messages and their paging cursor.
 */
package org.priroto.messages.pbx

data class PbxInboxResponseEnvelope(
    val requestUrl: String,
    val rawPayload: String,
    val messages: List<PbxInboxMessageDto>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false
)
