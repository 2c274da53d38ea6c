/*
 * Immutable record of one resolved conversation: its identifiers, inbox, local sender, participant
 * keys, display title, phone number and group flag.
 */
package org.priroto.messages.pbx

data class PbxResolvedThread(
    val threadId: Long,
    val threadKey: String,
    val inboxKey: String,
    val inboxLabel: String,
    val localSenderKey: String,
    val localSenderAddress: String,
    val localSenderLabel: String,
    val participantKeys: List<String>,
    val title: String,
    val phoneNumber: String,
    val isGroupConversation: Boolean,
    val remoteConversationId: String = "",
)
