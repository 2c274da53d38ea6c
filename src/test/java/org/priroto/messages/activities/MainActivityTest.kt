package org.priroto.messages.activities

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.R
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.models.Conversation
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun conversation(threadId: Long, title: String, date: Int) = Conversation(
        threadId = threadId, snippet = "hi $threadId", date = date, read = true, title = title, photoUri = "",
        isGroupConversation = false, phoneNumber = "+1555123000$threadId", isScheduled = false,
        usesCustomTitle = false, isArchived = false, unreadCount = 0,
    )

    @Test
    fun launchShowsTheStoredConversationsThroughTheProjection() {
        val app = RuntimeEnvironment.getApplication()
        app.conversationsDB.insertOrUpdate(conversation(-1, "Bob · via +15555550102", 100))
        app.conversationsDB.insertOrUpdate(conversation(-2, "Ann · via +15555550101", 50))
        app.conversationsDB.insertOrUpdate(conversation(-3, "Cy · via +15555550101", 200))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        val adapter = activity.findViewById<RecyclerView>(R.id.conversations_list)!!.adapter as MainActivity.ConversationsAdapter
        assertEquals(listOf("Cy · via +15555550101", "Ann · via +15555550101", "Bob · via +15555550102"), adapter.conversations.map { it.title })
    }
}
