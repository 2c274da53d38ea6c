/*
 * Drives PbxInboxSyncReceiver through real broadcasts and the coordinator's alarm against a
 * PbxStubServer loaded from the stub data file, then inspects config, databases, notifications and
 * logs. broadcast targets the app's own package and calls settle before returning. The four tests
 * cover seeding runtime config, a paged manual sync with its proof and failure handling,
 * notifications for a time-windowed sync, and scheduling and cancelling the periodic alarm.
 */
package org.priroto.messages.receivers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.TestSupport.endpoint
import org.priroto.messages.TestSupport.settle
import org.priroto.messages.TestSupport.useStub
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.pbx.PbxInboxSyncCoordinator
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.ACTION_MANUAL_SYNC
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.ACTION_SET_RUNTIME_CONFIG
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.EXTRA_CLEAR_CURSOR
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.EXTRA_ENDPOINT
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.EXTRA_INBOX_PATH
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.EXTRA_LIMIT
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.EXTRA_MODE
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.EXTRA_SENDER
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.EXTRA_SENDER_IDS
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.EXTRA_SINCE_EPOCH_SECONDS
import org.priroto.messages.pbx.PbxInboxSyncCoordinator.Companion.EXTRA_TOKEN
import org.priroto.messages.pbx.PbxTransportConfig
import org.priroto.messages.pbx.PbxTransportMode
import org.priroto.pbxstub.PbxStubServer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 1-3: broadcasts delivered to PbxInboxSyncReceiver and the coordinator's alarm, against the PBX stub. */
@RunWith(RobolectricTestRunner::class)
class PbxInboxSyncReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    // The stub's data with m-1001 unread too, so one thread holds two unread inbound messages.
    private val stub = PbxStubServer("127.0.0.1", 0, JsonParser.parseString(File("stubs/pbx-server/data.json").readText())
        .asJsonObject.apply { getAsJsonArray("messages")[0].asJsonObject.addProperty("read", false) }.toString())
        .apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }

    @After
    fun stopStub() = stub.stop()

    private fun broadcast(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras))
        settle()
    }

    /**
     * Returns log entries under the receiver's tag at one priority, used to check warnings and
     * errors.
     */
    private fun receiverLogs(type: Int) = ShadowLog.getLogsForTag("PbxInboxSyncReceiver").filter { it.type == type }

    @Test
    fun debugConfigSeedWritesTheGivenSettingsAndTurnsPbxOn() {
        val config = app.config
        config.pbxTransportMode = PbxTransportMode.LOCAL
        config.pbxInboxSyncCursor = "seq:4"
        broadcast(ACTION_SET_RUNTIME_CONFIG) {
            putExtra(EXTRA_ENDPOINT, stub.endpoint())
            putExtra(EXTRA_TOKEN, "alice-token")
            putExtra(EXTRA_SENDER, "+15555550102")
            putExtra(EXTRA_SENDER_IDS, arrayOf("+15555550101", "+15550009999"))
            putExtra(EXTRA_INBOX_PATH, "/v2/messages/inbox")
            putExtra(EXTRA_CLEAR_CURSOR, true)
        }
        // The extras become the transport config and the mode is switched to PBX.
        val seeded = PbxTransportConfig(PbxTransportMode.PBX, stub.endpoint(), "alice-token", "+15555550102", "/v2/messages/inbox")
        assertEquals(seeded, config.pbxTransportConfig)
        // The sender list ends as +15555550101 plus the chosen sender; +15550009999 is not kept.
        assertEquals(listOf("+15555550101", "+15555550102"), config.pbxAvailableSendersList)
        // EXTRA_CLEAR_CURSOR wiped the saved seq:4.
        assertEquals("", config.pbxInboxSyncCursor)

        config.pbxTransportMode = PbxTransportMode.LOCAL
        // The mode extra alone, as the string "pbx", is enough to switch modes.
        broadcast(ACTION_SET_RUNTIME_CONFIG) { putExtra(EXTRA_MODE, "pbx") }
        assertEquals(PbxTransportMode.PBX, config.pbxTransportMode)

        config.pbxTransportMode = PbxTransportMode.LOCAL
        config.pbxInboxSyncCursor = "seq:4"
        val before = listOf(config.pbxTransportConfig, config.pbxAvailableSendersList, config.pbxInboxSyncCursor)
        // With no extras nothing changes and a warning is logged.
        broadcast(ACTION_SET_RUNTIME_CONFIG)
        assertEquals(before, listOf(config.pbxTransportConfig, config.pbxAvailableSendersList, config.pbxInboxSyncCursor))
        assertTrue(receiverLogs(android.util.Log.WARN).any { it.msg.contains("no values set") })
    }

    @Test
    fun manualSyncStoresTheInboxCursorAndProofAndLeavesThemOnAFailedRun() {
        app.useStub(stub)
        // Pages of three: the run follows next_cursor until the history is drained.
        broadcast(ACTION_MANUAL_SYNC) { putExtra(EXTRA_LIMIT, 3) }

        val messages = app.messagesDB.getAll().sortedBy { it.id }
        val conversations = app.conversationsDB.getNonArchived()
        // Ten rows: five unread, counting m-1001 forced unread above, and three sent.
        assertEquals(10, messages.size)
        assertEquals(5, messages.count { !it.read })
        assertEquals(3, messages.count { it.type == Telephony.Sms.MESSAGE_TYPE_SENT })
        // Titles list remote numbers, then "· via" and the local sender the thread uses.
        assertEquals(
            listOf(
                "+15551230001 · via +15555550102",
                "+15551230004, +15551230003 · via +15555550101", // numbers as the newest message lists them
                "+15551230002 · via +15555550102",
                "+15551230001 · via +15555550101",
            ),
            conversations.map { it.title },
        )
        // The two unread inbound messages share the last thread, hence its count of 2.
        assertEquals(listOf(1, 1, 1, 2), conversations.map { it.unreadCount })
        assertEquals(listOf(false, true, false, false), conversations.map { it.isGroupConversation })
        // Message counts per thread, 1+3+3+3, sum to ten; every thread id is negative and every
        // thread is unread.
        assertEquals(listOf(1, 3, 3, 3), conversations.map { c -> messages.count { it.threadId == c.threadId } })
        assertTrue(conversations.all { it.threadId < 0 && !it.read })

        val config = app.config
        // The drained chain ends without a cursor, so the saved one is cleared.
        assertEquals("", config.pbxInboxSyncCursor)
        val proof = JsonParser.parseString(config.pbxInboxSyncLastProofJson).asJsonObject
        // Ten rows in pages of three end with a final page of one row.
        assertEquals(1, proof["responseMessageCount"].asInt)
        assertEquals(config.pbxInboxSyncLastProofMessageCount, proof["persistedMessageCount"].asInt)
        assertTrue(config.pbxInboxSyncLastProofRunEpochMs > 0)

        // Pulled again from the start, the same rows come back: no new ones.
        config.pbxInboxSyncCursor = ""
        broadcast(ACTION_MANUAL_SYNC)
        // Rows and conversations are identical, so re-pulled rows are matched, not duplicated.
        assertEquals(messages, app.messagesDB.getAll().sortedBy { it.id })
        assertEquals(conversations, app.conversationsDB.getNonArchived())

        config.pbxTransportToken = "wrong-token"
        config.pbxInboxSyncCursor = "seq:2"
        // A bad token gets a 401: no rows change, the seq:2 cursor survives, and the error is
        // logged with the status.
        broadcast(ACTION_MANUAL_SYNC)
        assertEquals(messages, app.messagesDB.getAll().sortedBy { it.id })
        assertEquals("seq:2", config.pbxInboxSyncCursor)
        assertTrue(receiverLogs(android.util.Log.ERROR).any { it.throwable?.message.orEmpty().contains("(401)") })
    }

    @Test
    fun timeWindowSyncNotifiesOncePerThreadForItsNewestFreshUnreadMessage() {
        app.useStub(stub)
        // A window from epoch second 1 covers every row.
        broadcast(ACTION_MANUAL_SYNC) { putExtra(EXTRA_SINCE_EPOCH_SECONDS, 1L) }

        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // One notification per thread: four texts from four threads, each the newest unread
        // message there.
        val texts = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(
            setOf("Great, see you then.", "Perfect, thanks!", "Me too, see you there.", "Is this the support line?"),
            texts.toSet(),
        )
        assertEquals(4, texts.size)
        // The proof counts every persisted row and conversation.
        assertEquals(10 to 4, app.config.pbxInboxSyncLastProofMessageCount to app.config.pbxInboxSyncLastProofConversationCount)

        // The same window again: every row is already stored, so nothing notifies.
        manager.cancelAll()
        // With the cursor cleared, the same window re-reads every row.
        app.config.pbxInboxSyncCursor = ""
        broadcast(ACTION_MANUAL_SYNC) { putExtra(EXTRA_SINCE_EPOCH_SECONDS, 1L) }
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(10, app.messagesDB.getAll().size)
    }

    @Test
    fun periodicAlarmRunsTheSeededSyncAndIsCancelledWhenSyncIsOff() {
        app.useStub(stub)
        // A saved cursor with no local conversations and no repair done: the seed restarts the history.
        app.config.pbxInboxSyncCursor = "seq:8"
        val coordinator = PbxInboxSyncCoordinator(app)
        // Scheduling succeeds and leaves a single alarm.
        assertTrue(coordinator.schedulePeriodicSync())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType())
        // The alarm repeats every 15 minutes, 900,000 ms, on elapsed time and wakes the device.
        assertEquals(15 * 60_000L, alarm.intervalMs)

        // Firing the alarm's PendingIntent runs the seeded sync: history is rebuilt, the repair
        // generation becomes 1 and the drained chain clears the cursor.
        alarm.operation!!.send()
        settle()
        assertEquals(10, app.messagesDB.getAll().size)
        assertEquals(4, app.conversationsDB.getNonArchived().size)
        assertEquals(1, app.config.pbxHistoryRepairGeneration)
        assertEquals("", app.config.pbxInboxSyncCursor)

        app.config.pbxTransportMode = PbxTransportMode.LOCAL
        // In LOCAL mode scheduling returns false and the existing alarm is cancelled.
        assertFalse(coordinator.schedulePeriodicSync())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
