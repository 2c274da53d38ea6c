/*
 * Room database with the conversations and messages tables, opened lazily as one shared instance
 * per application context. getInstance checks the cached pair without locking, then checks again
 * inside a lock before building, so two threads racing on the first call build only one database.
 * A call with a different application context builds a new database, and the cache then points to
 * it.
 */
package org.priroto.messages.databases

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import org.priroto.messages.helpers.Converters
import org.priroto.messages.interfaces.ConversationsDao
import org.priroto.messages.interfaces.MessagesDao
import org.priroto.messages.models.Conversation
import org.priroto.messages.models.Message

@Database(entities = [Conversation::class, Message::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class MessagesDatabase : RoomDatabase() {
    abstract fun conversationsDao(): ConversationsDao

    abstract fun messagesDao(): MessagesDao

    companion object {
        private const val DATABASE_NAME = "messages.db"

        /**
         * Pairs the database with the application context it was opened for, so a lookup can tell
         * whether the cached database belongs to the caller.
         */
        private class Instance(val context: Context, val database: MessagesDatabase)

        /**
         * Volatile so the unlocked read in getInstance sees an instance that another thread stored
         * inside the lock.
         */
        @Volatile
        private var instance: Instance? = null

        /**
         * One database per application context. A new application context (a fresh process, or a
         * new test application) opens its own. Main-thread queries are allowed because screens
         * read the database on the UI thread.
         */
        fun getInstance(context: Context): MessagesDatabase {
            // When applicationContext is null, the given context itself is used.
            val appContext = context.applicationContext ?: context
            // Fast path compares by identity (===), so only the very same application context
            // object reuses the cached database.
            instance?.takeIf { it.context === appContext }?.let { return it.database }
            return synchronized(this) {
                // Checked again under the lock, because another thread may have built the database
                // between the fast path and here.
                instance?.takeIf { it.context === appContext }?.database
                    ?: Room.databaseBuilder(appContext, MessagesDatabase::class.java, DATABASE_NAME)
                        .allowMainThreadQueries()
                        .build()
                        .also { instance = Instance(appContext, it) }
            }
        }
    }
}
