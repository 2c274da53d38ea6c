/*
 * Immutable candidate row for one conversation, combining thread identity, inbox and local sender
 * details, title, snippet, read and unread state, and the message ids it covers.
 */
package org.priroto.messages.pbx

data class PbxNormalizedConversationCandidate(
    val threadId: Long,
    val threadKey: String,
    val inboxKey: String,
    val inboxLabel: String,
    val localSenderKey: String,
    val localSenderAddress: String,
    val localSenderLabel: String,
    val title: String,
    val phoneNumber: String,
    val isGroupConversation: Boolean,
    val snippet: String,
    val lastActivityEpochSeconds: Int,
    val read: Boolean,
    val unreadCount: Int,
    val sourceMessageIds: List<Long>,
)
