/*
 * Room queries for the messages table. Thread reads sort by date and then by id, so messages that
 * share a second keep the same order between calls. Negative ids mark rows pulled from the PBX,
 * and the synthetic-message queries count them and find their newest date.
 */
package org.priroto.messages.interfaces

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.priroto.messages.models.Message

@Dao
interface MessagesDao {
    /**
     * Returns the new row id, or -1 when a row with the same id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertOrIgnore(message: Message): Long

    /**
     * REPLACE overwrites stored rows with the same id, whereas insertOrIgnore keeps the stored
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessages(vararg messages: Message)

    @Query("SELECT * FROM messages")
    fun getAll(): List<Message>

    /**
     * Null when no row has the id.
     */
    @Query("SELECT * FROM messages WHERE id = :id")
    fun getMessage(id: Long): Message?

    /**
     * Messages whose body contains [text]; LIKE ignores ASCII case, so callers compare exactly.
     */
    @Query("SELECT * FROM messages WHERE body LIKE '%' || :text || '%'")
    fun getMessagesWithText(text: String): List<Message>

    /**
     * Every message of the thread, oldest first.
     */
    @Query("SELECT * FROM messages WHERE threadId = :threadId ORDER BY date ASC, id ASC")
    fun getThreadMessages(threadId: Long): List<Message>

    /**
     * The newest [limit] messages of the thread, newest first.
     */
    @Query("SELECT * FROM messages WHERE threadId = :threadId ORDER BY date DESC, id DESC LIMIT :limit")
    fun getLatestThreadMessages(threadId: Long, limit: Int): List<Message>

    /**
     * The newest [limit] messages of the thread dated before [dateFrom] (epoch seconds), newest
     * first.
     */
    @Query(
        "SELECT * FROM messages WHERE threadId = :threadId AND date < :dateFrom " +
            "ORDER BY date DESC, id DESC LIMIT :limit"
    )
    /**
     * The comparison date < dateFrom is strict, so a row dated exactly dateFrom is left out.
     */
    fun getLatestThreadMessagesBefore(threadId: Long, dateFrom: Int, limit: Int): List<Message>

    /**
     * Uses the same order as getLatestThreadMessages, so on a date tie the highest id wins. Null
     * for an empty thread.
     */
    @Query("SELECT * FROM messages WHERE threadId = :threadId ORDER BY date DESC, id DESC LIMIT 1")
    fun getLatestThreadMessage(threadId: Long): Message?

    @Query("SELECT COUNT(*) FROM messages WHERE threadId = :threadId AND type = :type AND read = 0")
    fun getUnreadThreadMessageCount(threadId: Long, type: Int): Int

    /**
     * Counts the PBX rows, whose ids are negative.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE id < 0")
    fun getSyntheticMessageCount(): Int

    /**
     * The newest date (epoch seconds) among the PBX rows; null when there are none.
     */
    @Query("SELECT MAX(date) FROM messages WHERE id < 0")
    fun getLatestSyntheticMessageDate(): Int?

    @Query("SELECT * FROM messages WHERE isScheduled = 1")
    fun getScheduledMessages(): List<Message>

    /**
     * Does nothing when no row has the id.
     */
    @Query("DELETE FROM messages WHERE id = :id")
    fun deleteMessage(id: Long)

    /**
     * Empties only the messages table; conversations are left as they are.
     */
    @Query("DELETE FROM messages")
    fun deleteAll()
}
