/*
 * Robolectric tests of the relay service, an HTTP and WebSocket server over the app's synced
 * inbox. Before each test the PBX stub is attached, a manual sync fills the database, and the
 * service starts with a token. After each test the service is destroyed and the stub stopped. The
 * tests reach the service over loopback with HttpURLConnection, raw sockets, the JDK WebSocket
 * client and Node.js. The stub's stored messages and request log show what the service sent to the
 * PBX.
 */
package org.priroto.messages.services

import android.content.Intent
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.TestSupport
import org.priroto.messages.TestSupport.useStub
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.pbx.PbxInboxSyncCoordinator
import org.priroto.messages.pbx.PbxInboxSyncRequest
import org.priroto.messages.relay.model.toApiConversation
import org.priroto.messages.relay.model.toApiMessage
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = TestSupport.startStub()
    private lateinit var relay: ServiceController<RelayService>

    @Before
    fun start() {
        app.useStub(stub)
        // The sync runs before the service starts, so the conversations and messages the tests
        // read come from what the stub holds.
        PbxInboxSyncCoordinator(app).runManualSync(PbxInboxSyncRequest())
        val start = Intent(app, RelayService::class.java).putExtra(RelayService.EXTRA_PORT, 0).putExtra(RelayService.EXTRA_TOKEN, TOKEN)
        relay = Robolectric.buildService(RelayService::class.java, start).create().startCommand(0, 1)
    }

    @After
    fun stop() {
        relay.destroy()
        stub.stop()
    }

    private val TOKEN = "relay-secret"

    /**
     * json, obj and array parse text on every read, so a reply that is not JSON fails only when a
     * test reads one of them.
     */
    private class Reply(val code: Int, val type: String, val text: String, val headers: Map<String?, List<String>> = emptyMap()) {
        val json: JsonElement get() = JsonParser.parseString(text)
        val obj: JsonObject get() = json.asJsonObject
        val array: JsonArray get() = json.asJsonArray
    }

    /**
     * auth is one header line, "Name: value", split at the first ": " into a request property.
     * Null sends no credential, and "Cookie: ..." sends a cookie in place of the bearer token.
     * Passing a body makes the request a JSON POST.
     */
    private fun call(path: String, post: String? = null, port: Int = RelayService.getPort(), auth: String? = "Authorization: Bearer $TOKEN"): Reply {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        auth?.split(": ", limit = 2)?.let { (name, value) -> connection.setRequestProperty(name, value) }
        if (post != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(post.toByteArray()) }
        }
        // For a status of 400 or more, HttpURLConnection's inputStream throws, so the error body
        // is read from errorStream.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return Reply(connection.responseCode, connection.contentType.orEmpty(), stream.bufferedReader().use { it.readText() }, connection.headerFields)
    }

    private fun JsonElement.str(key: String) = asJsonObject.get(key).asString

    /** The synced thread of +15551230001 on line +15555550101: in, out, in. */
    private fun orderThread(conversations: JsonArray = call("/api/conversations").array) =
        conversations.single { it.str("title").endsWith("via +15555550101") && it.str("phoneNumber") == "+15551230001" }.asJsonObject.get("threadId").asLong

    private fun bodies(path: String) = call(path).array.map { it.str("body") }

    private val hi = "Hi, is my order ready?"
    private val yes = "Yes, you can pick it up after 2pm."
    private val great = "Great, see you then."

    @Test
    fun servesTheSyncedInboxSendsThroughThePbxAndStopsWithTheService() {
        val status = call("/api/status").obj
        assertEquals("running", status.get("status").asString)
        assertEquals(0, status.get("clients").asInt)

        val conversations = call("/api/conversations").array
        assertEquals(4, conversations.size())
        val group = conversations.single { it.asJsonObject.get("isGroupConversation").asBoolean }.asJsonObject
        assertTrue(group.getAsJsonArray("participantPhoneNumbers").map { it.asString }.containsAll(listOf("+15551230003", "+15551230004")))

        val messages = call("/api/conversations/${orderThread(conversations)}/messages").array
        assertEquals(listOf(hi, yes, great), messages.map { it.str("body") })
        assertEquals(listOf(true, false, true), messages.map { it.asJsonObject.get("isReceivedMessage").asBoolean })

        val sent = call("/api/messages", """{"addresses":["+15551230001"],"body":"hello from the web"}""")
        assertEquals(200, sent.code)
        // The web send must reach the stub as an outbound message to the same address.
        assertTrue(stub.messages().any { it.str("direction") == "outbound" && it.str("body") == "hello from the web" && it.str("to") == "+15551230001" })

        // The port is kept before destroy, since getPort() answers -1 afterwards. A
        // ConnectException on the old port shows the listener was closed.
        val port = RelayService.getPort()
        relay.destroy()
        assertEquals(-1, RelayService.getPort())
        assertTrue(runCatching { call("/api/status", port = port) }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun messagesHonourLimitAndBeforeAndBadRoutesGive404Json() {
        val thread = orderThread()
        // limit keeps the newest messages and still lists them oldest first: limit=2 of hi, yes,
        // great gives yes, great.
        assertEquals(listOf(yes, great), bodies("/api/conversations/$thread/messages?limit=2"))
        // The before cutoff falls between the dates of yes and great, so great is dropped; with
        // limit=1 added, only the newest remaining message, yes, is left.
        assertEquals(listOf(hi, yes), bodies("/api/conversations/$thread/messages?before=1772442420"))
        assertEquals(listOf(yes), bodies("/api/conversations/$thread/messages?before=1772442420&limit=1"))
        assertEquals(emptyList<String>(), bodies("/api/conversations/42/messages"))

        // An unknown route, a non-numeric thread id, an extra path segment and a GET on the
        // POST-only /api/messages all get the same JSON 404.
        for (path in listOf("/api/nothing", "/api/conversations/abc/messages", "/api/conversations/1/2/messages", "/api/messages")) {
            val reply = call(path)
            assertEquals(path, 404, reply.code)
            assertEquals(path, "application/json", reply.type)
            assertEquals(path, "Not found", reply.obj.get("error").asString)
        }
    }

    @Test
    fun sendRejectsEmptyAddressesOrBlankBodyAndReportsAFailedSend() {
        val noAddress = call("/api/messages", """{"addresses":[],"body":"hi"}""")
        assertEquals(400, noAddress.code)
        assertEquals("addresses is required", noAddress.obj.get("error").asString)
        val blank = call("/api/messages", """{"addresses":["+15551230001"],"body":"  "}""")
        assertEquals(400, blank.code)
        assertEquals("body is required", blank.obj.get("error").asString)
        assertFalse(stub.requests.any { it.startsWith("POST /outbound-send") })

        // A body that arrives in two pieces, as a long one does over a network, is read whole.
        val text = "long ".repeat(600)
        val body = """{"addresses":["+15551230002"],"body":"$text"}"""
        Socket("127.0.0.1", RelayService.getPort()).use { socket ->
            val out = socket.getOutputStream()
            // Content-Length counts characters here, which equals bytes since the body is ASCII.
            // Only the first 1000 of just over 3000 characters go out now, and the pause lets the
            // server's first read end inside the body.
            out.write("POST /api/messages HTTP/1.1\r\nAuthorization: Bearer $TOKEN\r\nContent-Type: application/json\r\nContent-Length: ${body.length}\r\n\r\n${body.take(1000)}".toByteArray())
            out.flush()
            Thread.sleep(300)
            out.write(body.drop(1000).toByteArray())
            // Only the status line is read. A 200 here, and the whole text reaching the stub
            // below, show the two pieces were read as one body.
            assertEquals("HTTP/1.1 200 OK", socket.getInputStream().bufferedReader().readLine().trim())
        }
        assertTrue(stub.messages().any { it.str("body") == text })
        // A declared length far beyond any message is refused before a buffer is made for it.
        Socket("127.0.0.1", RelayService.getPort()).use { socket ->
            socket.getOutputStream().write("POST /api/messages HTTP/1.1\r\nAuthorization: Bearer $TOKEN\r\nContent-Length: ${Int.MAX_VALUE}\r\n\r\n{}".toByteArray())
            assertEquals("HTTP/1.1 413 Payload Too Large", socket.getInputStream().bufferedReader().readLine().trim())
        }

        // "12345" has fewer than seven digits, which the stub refuses with "recipient rejected:
        // 12345". The service answers 500 and carries that text after its own prefix.
        val failed = call("/api/messages", """{"addresses":["12345"],"body":"hi"}""")
        assertEquals(500, failed.code)
        assertTrue(failed.text, failed.obj.get("error").asString.let { it.startsWith("Failed to send message:") && "recipient rejected" in it })
    }

    @Test
    fun webUiIsServedAndStylesReceivedMessagesByAnApiMessageField() {
        val page = call("/")
        assertEquals("text/html", page.type)
        assertTrue("/app.js" in page.text && "/style.css" in page.text)
        assertEquals("text/css", call("/style.css").type)
        val js = call("/app.js")
        assertEquals("application/javascript", js.type)
        // Finds the message field the page script tests to give a message the 'received' class,
        // from text shaped like "msg.field ? 'received'".
        val field = Regex("""msg\.(\w+) \? 'received'""").find(js.text)!!.groupValues[1]
        // The page reads the thread id as JavaScript does (a JSON number becomes a double) and opens the thread by it.
        val conversation = call("/api/conversations").array.single { it.str("snippet") == great }
        // A numeric id goes through a double first, as in the browser; an id beyond 2^53 would
        // lose digits there and miss its thread.
        val id = conversation.asJsonObject.getAsJsonPrimitive("threadId").let { if (it.isNumber) it.asDouble.toLong().toString() else it.asString }
        val messages = call("/api/conversations/$id/messages").array
        assertEquals(listOf(true, false, true), messages.map { it.asJsonObject.get(field)?.asBoolean })
    }

    @Test
    fun onlyHoldersOfTheTokenReachTheApiAndNoOtherSiteMayReadIt() {
        // No header, a wrong bearer token and a wrong cookie must all get 401 on both the read and
        // the send.
        for (auth in listOf(null, "Authorization: Bearer wrong", "Cookie: relay_token=wrong")) {
            assertEquals(auth, 401, call("/api/conversations", auth = auth).code)
            assertEquals(auth, 401, call("/api/messages", """{"addresses":["+15551230001"],"body":"hi"}""", auth = auth).code)
        }
        assertFalse(stub.requests.any { it.startsWith("POST /outbound-send") })
        // A WebSocket upgrade without the token must fail; the 5-second bound also turns a hanging
        // handshake into a failure.
        val socket = runCatching {
            HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI("ws://127.0.0.1:${RelayService.getPort()}/ws"), object : WebSocket.Listener {}).get(5, TimeUnit.SECONDS)
        }
        assertTrue(socket.isFailure)

        // The web UI opened with its link hands the token to the page's own requests as a cookie.
        assertEquals(200, call("/", auth = null).code)
        val page = call("/?token=$TOKEN", auth = null)
        // Keeps the name=value part of the cookie, dropping the attributes after the first ';', as
        // a browser sends it back.
        val cookie = page.headers["Set-Cookie"]!!.single().substringBefore(';')
        val conversations = call("/api/conversations", auth = "Cookie: $cookie")
        assertEquals(4, conversations.array.size())
        // No response carries Access-Control-Allow-Origin, so a browser will not let a page of
        // another origin read the replies.
        assertTrue(listOf(page, conversations, call("/api/nothing")).none { "Access-Control-Allow-Origin" in it.headers })
    }

    /** The web UI's send, run by Node.js as the page runs it: the text of a refused send goes back to the input. */
    @Test
    fun webUiKeepsTheTextOfASendTheServerRefuses() {
        val port = RelayService.getPort()
        val page = File.createTempFile("relay-page", ".js")
        // The script shims fetch to the service's port with the bearer token and fakes a minimal
        // DOM, WebSocket and location. It appends the served app.js and builds a MessagesApp from
        // its prototype without running its constructor. It then calls sendMessage for an accepted
        // number and a refused one, printing the input's value after each.
        page.writeText("""
            const realFetch = fetch, elements = {};
            globalThis.fetch = (path, init = {}) => realFetch('http://127.0.0.1:$port' + path, { ...init, headers: { ...init.headers, Authorization: 'Bearer $TOKEN' } });
            const element = () => ({ value: '', classList: { add() {}, remove() {} }, addEventListener() {}, querySelectorAll: () => [] });
            globalThis.document = { getElementById: id => elements[id] ??= element(), querySelector: element, createElement: element };
            globalThis.WebSocket = class {};
            globalThis.location = { protocol: 'http:', host: '127.0.0.1:$port' };
        """.trimIndent() + call("/app.js").text + """
            (async () => {
                const page = Object.create(MessagesApp.prototype);
                for (const phoneNumber of ['+15551230001', '12345']) {
                    Object.assign(page, { currentThreadId: '1', conversations: [{ threadId: '1', phoneNumber }] });
                    document.getElementById('messageInput').value = 'typed for ' + phoneNumber;
                    await page.sendMessage();
                    console.log(JSON.stringify(document.getElementById('messageInput').value));
                }
                process.exit(0);
            })();
        """.trimIndent())
        // Needs node on the PATH; its stderr is discarded, so only the two printed lines reach
        // stdout.
        val node = ProcessBuilder("node", page.path).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // JSON.stringify prints the values quoted. The accepted send empties the input; the one
        // the stub refuses with "recipient rejected" keeps its text.
        assertEquals(listOf("\"\"", "\"typed for 12345\""), node.inputStream.bufferedReader().readLines())
        assertTrue(stub.messages().any { it.str("body") == "typed for +15551230001" })
    }

    @Test
    fun webSocketClientsReceiveBroadcastsUntilTheyClose() {
        val frames = LinkedBlockingQueue<String>()
        val socket = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Bearer $TOKEN")
            .buildAsync(URI("ws://127.0.0.1:${RelayService.getPort()}/ws"), object : WebSocket.Listener {
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    // Each text frame is queued, and request(1) asks for the next, since the JDK
                    // client delivers one more message per request. Returning null lets it reuse
                    // data at once.
                    frames += data.toString()
                    webSocket.request(1)
                    return null
                }
            }).get(5, TimeUnit.SECONDS)
        assertEquals(1, call("/api/status").obj.get("clients").asInt)

        val server = RelayService.getServer()!!
        val thread = orderThread()
        server.broadcastNewMessage(app.messagesDB.getThreadMessages(thread).last().toApiMessage())
        server.broadcastConversationUpdate(app.conversationsDB.getConversationWithThreadId(thread)!!.toApiConversation(app))
        // Frames arrive in broadcast order. Each is an envelope with type and data, and data is
        // itself a JSON string, hence the second parse.
        val (message, conversation) = List(2) { JsonParser.parseString(frames.poll(5, TimeUnit.SECONDS)!!).asJsonObject }
        assertEquals("new_message", message.str("type"))
        assertEquals(great, JsonParser.parseString(message.str("data")).str("body"))
        assertEquals("conversation_update", conversation.str("type"))
        assertEquals(thread, JsonParser.parseString(conversation.str("data")).asJsonObject.get("threadId").asLong)

        socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(5, TimeUnit.SECONDS)
        // The server sees the close asynchronously, so the count is polled every 50 ms for up to 5
        // seconds before the final check.
        val until = System.currentTimeMillis() + 5_000
        while (call("/api/status").obj.get("clients").asInt != 0 && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(0, call("/api/status").obj.get("clients").asInt)
    }
}
