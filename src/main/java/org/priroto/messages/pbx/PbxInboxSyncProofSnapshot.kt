/*
 * Holds one sync run's request parameters, paging state, received and persisted counts, and the
 * identities of the returned messages and conversations.
 */
package org.priroto.messages.pbx

/**
 * The persisted counts sit beside the response counts, so received and stored totals can be
 * compared.
 */
internal data class PbxInboxSyncProofSnapshot(
    val ranAtEpochMs: Long,
    val requestCursor: String?,
    val requestInboxes: List<String>,
    val requestSenders: List<String>,
    val requestLimit: Int,
    val requestIncludeHistory: Boolean,
    val hasMore: Boolean,
    val responseCursor: String?,
    val responseMessageCount: Int,
    val responseConversationCount: Int,
    val persistedMessageCount: Int,
    val persistedConversationCount: Int,
    val messageIdentity: List<PbxInboxMessageProofIdentity>,
    val conversationIdentity: List<PbxInboxConversationProofIdentity>,
)
