/*
 * Holds connection settings as immutable values; data-class equality and copy() let callers
 * compare drafts or change single fields.
 */
package org.priroto.messages.dialogs

internal data class PbxConnectionDraft(
    val serverUrl: String,
    val accountLabel: String,
    val token: String,
    val defaultSender: String,
    val inboxPath: String,
    val sessionSource: String,
    val availableSenders: List<String> = emptyList(),
    val selectedInboxSender: String = "",
)
