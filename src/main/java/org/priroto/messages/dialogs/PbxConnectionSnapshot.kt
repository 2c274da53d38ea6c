/*
 * Bundles connection settings with a cursor and proof-run figures into one immutable value.
 */
package org.priroto.messages.dialogs

/**
 * Senders are a Set here, unlike the draft's List, so duplicate entries collapse.
 */
internal data class PbxConnectionSnapshot(
    val endpoint: String,
    val token: String,
    val sender: String,
    val inboxPath: String,
    val accountLabel: String,
    val sessionSource: String,
    val availableSenders: Set<String>,
    val selectedInboxSender: String,
    val cursor: String,
    val proofJson: String,
    val proofRunEpochMs: Long,
    val proofMessageCount: Int,
    val proofConversationCount: Int,
)
