/*
 * Immutable value holding a login's endpoint, token, inbox path, sender choices and labels.
 */
package org.priroto.messages.pbx

data class PbxLoginResult(
    val endpoint: String,
    val token: String,
    val inboxPath: String,
    val defaultSender: String,
    val availableSenders: List<String>,
    val accountLabel: String,
    val sessionSource: String,
)
