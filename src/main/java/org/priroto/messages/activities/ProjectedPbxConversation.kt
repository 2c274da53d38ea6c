/*
 * Pairs a conversation with its trimmed, resolved sender while sorting.
 */
package org.priroto.messages.activities

import org.priroto.messages.models.Conversation

internal data class ProjectedPbxConversation(val conversation: Conversation, val sender: String)
