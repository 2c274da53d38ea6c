/*
 * Robolectric tests that seed messages in the app's database, send a boot, time or timezone
 * broadcast to the app's own package, and then check the alarms the shadow AlarmManager holds.
 * Firing an alarm's PendingIntent by hand plays the alarm going off.
 */
package org.priroto.messages.receivers

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.commons.models.PhoneNumber
import org.priroto.commons.models.SimpleContact
import org.priroto.messages.TestSupport.settle
import org.priroto.messages.TestSupport.startStub
import org.priroto.messages.TestSupport.useStub
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.models.Message
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RescheduleAlarmsReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read sees the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Seconds, as in the message date; alarm times are in milliseconds, hence the "* 1000L" below.
     */
    private val now = (System.currentTimeMillis() / 1000).toInt()

    private fun message(id: Long, to: String, inSeconds: Int, scheduled: Boolean = true) = Message(
        id, "Reminder $id", 6, 0, arrayListOf(SimpleContact(0, 0, to, "", arrayListOf(PhoneNumber(to, 0, "", to)), arrayListOf(), arrayListOf())),
        now + inSeconds, true, 40 + id, false, null, "", "", "", 1, scheduled,
    )

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        settle()
    }

    @Test
    fun bootSetsOneExactAlarmPerScheduledMessageAndTheAlarmSendsAndRemovesIt() {
        val stub = startStub()
        try {
            app.useStub(stub)
            app.messagesDB.insertMessages(message(1, "(555) 123-0001", 3600), message(2, "+15551230002", 7200), message(3, "+15551230003", 60, scheduled = false))
            broadcast(Intent.ACTION_BOOT_COMPLETED)

            // Message 3 is not scheduled, so there are only two alarms: (now + 3600) * 1000 and
            // (now + 7200) * 1000 ms. They are sorted because the shadow's order is not relied on.
            assertEquals(listOf(now + 3600, now + 7200).map { it * 1000L }, alarms.map { it.triggerAtTime }.sorted())
            assertTrue(alarms.all { it.type == AlarmManager.RTC_WAKEUP && it.allowWhileIdle && it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })

            // Firing only message 1's alarm must send only "Reminder 1", with "(555) 123-0001"
            // arriving at the stub as "+15551230001".
            alarms.single { it.triggerAtTime == (now + 3600) * 1000L }.operation!!.send()
            settle()
            val sent = stub.messages().filter { it["id"].asString.startsWith("out-") }
            assertEquals(listOf("+15551230001" to "Reminder 1"), sent.map { it["to"].asString to it["body"].asString })
            assertEquals(listOf(2L), app.messagesDB.getScheduledMessages().map { it.id })
            // Expected [false, true, true]: row 1 is deleted after its send, while rows 2 and 3
            // remain.
            assertEquals(listOf(1L, 2L, 3L).map { it != 1L }, listOf(1L, 2L, 3L).map { app.messagesDB.getMessage(it) != null })
        } finally {
            stub.stop()
        }
    }

    @Test
    fun noScheduledMessageSetsNoAlarmAndAFailedSendKeepsTheRow() {
        broadcast(Intent.ACTION_TIME_CHANGED)
        assertEquals(0, alarms.size)

        app.config.pbxTransportEndpoint = ""
        app.messagesDB.insertMessages(message(4, "+15551230001", 60))
        broadcast(Intent.ACTION_TIMEZONE_CHANGED)
        alarms.single().operation!!.send()
        settle()
        // Message 4's send fails, yet its row stays scheduled instead of being deleted as message
        // 1's was.
        assertEquals(listOf(4L), app.messagesDB.getScheduledMessages().map { it.id })
    }
}
