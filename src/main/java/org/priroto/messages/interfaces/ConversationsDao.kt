/*
 * Room queries for the conversations table, which holds one row per thread keyed by threadId.
 */
package org.priroto.messages.interfaces

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.priroto.messages.models.Conversation

@Dao
interface ConversationsDao {
    /**
     * REPLACE deletes and reinserts the row with the same threadId, so every column is
     * overwritten. The return value is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdate(conversation: Conversation): Long

    /**
     * Conversations not archived, newest first.
     */
    @Query("SELECT * FROM conversations WHERE isArchived = 0 ORDER BY date DESC, threadId DESC")
    fun getNonArchived(): List<Conversation>

    @Query("SELECT * FROM conversations")
    fun getAll(): List<Conversation>

    /**
     * Null when the thread has no conversation. threadId is the primary key, so at most one row
     * matches.
     */
    @Query("SELECT * FROM conversations WHERE threadId = :threadId")
    fun getConversationWithThreadId(threadId: Long): Conversation?

    @Query("DELETE FROM conversations")
    fun deleteAll()
}
