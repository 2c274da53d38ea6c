/*
 * Groups the conversation and message lists with the threadSenders map into one immutable value.
 */
package org.priroto.messages.dialogs

import org.priroto.messages.models.Conversation
import org.priroto.messages.models.Message

internal data class PbxLocalStateSnapshot(
    val conversations: List<Conversation>,
    val messages: List<Message>,
    val threadSenders: Map<Long, String>,
)
