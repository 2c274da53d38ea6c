/*
 * Tests sendMessageCompat in both transport modes. In PBX mode it posts once per distinct
 * normalized recipient to the stub's outbound-send endpoint and, after trying every recipient,
 * reports all failures in one exception. It refuses incomplete config before making any request. A
 * manual sync afterwards threads the sent message with the inbound one. In LOCAL mode each address
 * goes to SmsManager and the stub gets nothing. Each test gets its own stub, wired into the config
 * on construction and stopped afterwards.
 */
package org.priroto.messages.messaging

import android.telephony.SmsManager
import android.telephony.TelephonyManager
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.TestSupport.endpoint
import org.priroto.messages.TestSupport.startStub
import org.priroto.messages.TestSupport.useStub
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.models.Attachment
import org.priroto.messages.pbx.PbxInboxSyncCoordinator
import org.priroto.messages.pbx.PbxTransportMode
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendMessageCompatTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so every test starts with a fresh stub and the config
     * written by useStub.
     */
    private val stub = startStub().also { app.useStub(it) }

    @After
    fun stop() = stub.stop()

    /**
     * Keeps only outbound records whose ids start with "out-", which drops outbound records
     * without that prefix.
     */
    private fun outbound() = stub.messages().filter { it["direction"].asString == "outbound" && it["id"].asString.startsWith("out-") }

    private fun failure(block: () -> Unit): String =
        runCatching(block).exceptionOrNull()?.message ?: throw AssertionError("no failure")

    @Test
    fun pbxSendPostsOncePerRecipientAndTheSyncThreadsItWithTheInbound() {
        val photo = Attachment(null, 0, "content://media/1", "image/png", 1, 1, "a.png")
        // Three inputs but two numbers: the first two normalize to the same number, so only two
        // POSTs go out.
        app.sendMessageCompat("On my way", listOf("(555) 123-0001", "+1 555 123 0001", "1 555 123 0002"), null, listOf(photo))

        assertEquals(2, stub.requests.count { it == "POST /outbound-send" })
        val sent = outbound()
        assertEquals(listOf("+15551230001", "+15551230002"), sent.map { it["to"].asString })
        assertTrue(sent.all { it["from"].asString == "+15555550101" && it["body"].asString == "On my way" })
        // The attachment is sent as uri, mime type and filename only.
        assertEquals("""[{"uri":"content://media/1","mimeType":"image/png","filename":"a.png"}]""", sent[0]["attachments"].toString())

        // The sync pulls the sent message back, and it must land in the same thread as the inbound
        // message from that number.
        PbxInboxSyncCoordinator(app).runManualSync()
        val stored = app.messagesDB.getAll()
        val inboundThread = stored.single { it.body == "Hi, is my order ready?" }.threadId
        assertEquals(inboundThread, stored.single { it.body == "On my way" && it.participants.any { p -> p.name == "+15551230001" } }.threadId)
    }

    @Test
    fun failedRecipientsAreNamedAfterTheOthersWereSentAndBadInputIsRefusedBeforeAnyRequest() {
        // The stub rejects 12345 and SHOP with HTTP 400 and accepts the international number. The
        // error counts failures out of the total and names each failed recipient with the server
        // reply, and the accepted recipient was still sent.
        val rejected = failure { app.sendMessageCompat("Hi", listOf("12345", " SHOP ", "+44 20 7946 0958"), null, emptyList()) }
        assertTrue(rejected, rejected.startsWith("PBX outbound dispatch failed for 2/3 recipient(s): 12345 -> PBX outbound relay rejected POST"))
        assertTrue(rejected, "HTTP 400" in rejected && "recipient rejected: 12345" in rejected && "SHOP -> " in rejected)
        // The payload shows SHOP trimmed but still uppercase, with the body under "text".
        assertTrue(rejected, """Sent payload: {"from":"+15555550101","to":"SHOP","text":"Hi"}""" in rejected)
        assertEquals(listOf("+442079460958"), outbound().map { it["to"].asString })

        app.config.pbxTransportToken = "bad-token"
        // With a bad token the message names the endpoint's outbound-send URL, the 401 status and
        // the stub's JSON reply.
        assertTrue(failure { app.sendMessageCompat("Hi", listOf("+15551230001"), null, emptyList()) }
            .endsWith("+15551230001 -> PBX outbound relay failed (401) at ${stub.endpoint()}/outbound-send: {\"error\":\"invalid token\"}"))

        // From here on every case must fail before any request, which the unchanged count at the
        // end confirms.
        val before = stub.requests.size
        // Restores the token and sender from the step above.
        app.useStub(stub)
        // Addresses that are blank after trimming count as none.
        assertEquals("PBX transport requires at least one destination address", failure { app.sendMessageCompat("Hi", listOf(" ", ""), null, emptyList()) })
        app.config.pbxTransportSender = ""
        assertEquals("PBX transport sender is not configured", failure { app.sendMessageCompat("Hi", listOf("+15551230001"), null, emptyList()) })
        // This call also restores the sender cleared above, so only the blank token is missing.
        app.useStub(stub, token = " ")
        assertEquals("PBX transport token is not configured", failure { app.sendMessageCompat("Hi", listOf("+15551230001"), null, emptyList()) })
        // An endpoint made of just a slash counts as unset.
        app.config.pbxTransportEndpoint = "/"
        assertEquals("PBX transport endpoint is not configured", failure { app.sendMessageCompat("Hi", listOf("+15551230001"), null, emptyList()) })
        assertEquals(before, stub.requests.size)
    }

    @Test
    fun withPbxModeOffEachAddressGoesThroughSmsManagerAndNoRequestIsMade() {
        app.config.pbxTransportMode = PbxTransportMode.LOCAL
        // A device with SMS: the platform's SMS service answers subscription 1 (Robolectric has none).
        val iSms = Class.forName("com.android.internal.telephony.ISms")
        val smsService = TelephonyManager::class.java.getDeclaredField("sISms").apply { isAccessible = true }
        // The proxy answers every ISms method that returns an Int with 1, one that returns a
        // Boolean with false, and all others with null. It is installed in TelephonyManager's
        // static sISms field by reflection.
        smsService.set(null, Proxy.newProxyInstance(iSms.classLoader, arrayOf(iSms)) { _, m, _ -> mapOf(Int::class.java to 1, Boolean::class.java to false)[m.returnType] })
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))

        app.sendMessageCompat("Short one", listOf("+15551230002"), 1, emptyList())
        assertEquals("+15551230002" to "Short one", sms.lastSentTextMessageParams.let { it.destinationAddress to it.text })
        app.sendMessageCompat("Short two", listOf("+15551230001", "+15551230003"), 1, emptyList())
        // Addresses are sent one at a time, so the last-sent params hold the second address.
        assertEquals("+15551230003" to "Short two", sms.lastSentTextMessageParams.let { it.destinationAddress to it.text })

        // 200 characters do not fit in one SMS, so the message goes out as multipart, and the
        // parts joined back give the original text.
        val long = "x".repeat(200)
        app.sendMessageCompat(long, listOf("+15551230004"), null, emptyList())
        val multipart = sms.lastSentMultipartTextMessageParams
        assertEquals("+15551230004", multipart.destinationAddress)
        assertEquals(long, multipart.parts.joinToString(""))
        assertTrue(multipart.parts.size > 1)
        // In LOCAL mode the stub must have received no request at all.
        assertEquals(emptyList<String>(), stub.requests)
        smsService.set(null, null)
    }
}
