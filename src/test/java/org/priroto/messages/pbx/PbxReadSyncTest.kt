/*
 * Checks PbxTransportClient.syncThreadReadState, which reports a thread as read by POSTing to
 * /messages/read and returns whether the server accepted it. The first test goes round trip
 * through the stub and a resync; the second builds threads by hand, records exact payloads with a
 * CaptureServer, then lists the cases that send nothing or fail.
 */
package org.priroto.messages.pbx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.commons.models.PhoneNumber
import org.priroto.commons.models.SimpleContact
import org.priroto.messages.TestSupport.startStub
import org.priroto.messages.TestSupport.useStub
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.models.Conversation
import org.priroto.messages.models.Message
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PbxReadSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client = PbxTransportClient(app)

    @Test
    fun readSyncMarksASyncedThreadReadOnTheServerAndTheNextSyncShowsIt() {
        val stub = startStub()
        try {
            app.useStub(stub)
            PbxInboxSyncCoordinator(app).runManualSync()
            val unread = app.messagesDB.getAll().single { it.body == "Great, see you then." }
            // Synced threads get negative ids.
            assertTrue(unread.threadId < 0 && !unread.read)

            // One POST flips m-1003 on the server while m-1010 stays unread.
            assertTrue(client.syncThreadReadState(unread.threadId))
            assertEquals(1, stub.requests.count { it == "POST /messages/read" })
            val onServer = stub.messages().associate { it["id"].asString to it["read"].asBoolean }
            assertEquals(true to false, onServer["m-1003"] to onServer["m-1010"])

            // A resync from an empty cursor brings the server's read flag back to the local row.
            app.config.pbxInboxSyncCursor = ""
            PbxInboxSyncCoordinator(app).runManualSync(PbxInboxSyncRequest())
            assertTrue(app.messagesDB.getMessage(unread.id)!!.read)
        } finally {
            stub.stop()
        }
    }

    private fun thread(threadId: Long, phone: String, vararg messages: Message) {
        // Conversation date 900 becomes readBefore when the thread holds no messages.
        app.conversationsDB.insertOrUpdate(Conversation(threadId, "s", 900, false, "t", "", false, phone, false, false, false, 1))
        app.messagesDB.insertMessages(*messages)
    }

    /**
     * The message date is 1000, which becomes readBefore for threads that hold it.
     */
    private fun message(id: Long, threadId: Long, from: String) = Message(
        id, "b", 1, 0, arrayListOf(SimpleContact(0, 0, from, "", arrayListOf(PhoneNumber(from, 0, "", from)), arrayListOf(), arrayListOf())),
        1000, false, threadId, false, null, from, from, "", -1, false,
    )

    @Test
    fun payloadSenderOrderAndTheCasesThatSendNothing() {
        val server = CaptureServer()
        try {
            // The trailing slash adds no extra slash to the path, and "555 555 0101" is normalized
            // to +15555550101.
            app.config.apply { pbxTransportEndpoint = server.url + "/"; pbxTransportToken = "t"; pbxTransportSender = "555 555 0101" }
            thread(-5, "(555) 123-0001", message(-50, -5, "+15551230001"))
            // A pipe-separated phone field yields one remote participant per number.
            thread(6, "+15551230003|+15551230004")
            thread(7, "+15551230001", message(70, 7, "+15551230001"))

            assertTrue(client.syncThreadReadState(-5))
            // A sender saved for thread 6 outranks the selected inbox sender; for thread -5, with
            // none saved, the selected one replaces the transport sender.
            app.config.pbxSelectedInboxSender = "+15555550103"
            app.config.savePbxSenderForThread(6, "+15555550102")
            assertTrue(client.syncThreadReadState(6))
            assertTrue(client.syncThreadReadState(-5))
            // Thread -5's payloads carry a local|remote conversationId; thread 6's carries none.
            assertEquals(
                listOf(
                    """POST /messages/read {"conversationId":"+15555550101|+15551230001","sourceThreadId":-5,"read":true,"readBefore":1000,"localSender":{"address":"+15555550101"},"participants":[{"address":"+15551230001","role":"remote"}]}""",
                    """POST /messages/read {"sourceThreadId":6,"read":true,"readBefore":900,"localSender":{"address":"+15555550102"},"participants":[{"address":"+15551230003","role":"remote"},{"address":"+15551230004","role":"remote"}]}""",
                    """POST /messages/read {"conversationId":"+15555550103|+15551230001","sourceThreadId":-5,"read":true,"readBefore":1000,"localSender":{"address":"+15555550103"},"participants":[{"address":"+15551230001","role":"remote"}]}""",
                ),
                server.seen,
            )

            // Threads 7 and -8, a missing sender, and LOCAL mode each return false without
            // sending, so the log stays at three.
            assertFalse(client.syncThreadReadState(7))
            assertFalse(client.syncThreadReadState(-8))
            app.config.apply { pbxSelectedInboxSender = ""; pbxTransportSender = "" }
            assertFalse(client.syncThreadReadState(-5))
            app.config.pbxTransportSender = "+15555550101"
            app.config.pbxTransportMode = PbxTransportMode.LOCAL
            assertFalse(client.syncThreadReadState(-5))
            assertEquals(3, server.seen.size)

            app.config.pbxTransportMode = PbxTransportMode.PBX
            server.status = 500
            // A 500 is still sent, hence four, but the call returns false.
            assertFalse(client.syncThreadReadState(-5))
            assertEquals(4, server.seen.size)
        } finally {
            server.stop()
        }
    }
}
