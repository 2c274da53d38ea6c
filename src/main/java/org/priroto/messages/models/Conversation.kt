package org.priroto.messages.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One thread of the conversation list. [date] is in epoch seconds; [phoneNumber] may hold several
 * numbers joined by "|".
 */
@Entity(tableName = "conversations")
data class Conversation(
    @PrimaryKey val threadId: Long,
    val snippet: String,
    val date: Int,
    val read: Boolean,
    val title: String,
    val photoUri: String,
    val isGroupConversation: Boolean,
    val phoneNumber: String,
    val isScheduled: Boolean,
    val usesCustomTitle: Boolean,
    val isArchived: Boolean,
    val unreadCount: Int,
)
