// Stand-in for the PBX server, written from this app's PBX clients (inbox sync, outbound send,
// read sync, login). Plain JVM on NanoHTTPD and Gson; state is kept in memory, seeded from a data file.
package org.priroto.pbxstub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.DataInputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * In-memory PBX server. Every stored message gets an increasing sequence number, and inbox
 * cursors have the form "seq:N". All answers are JSON; errors are {"error": "..."}.
 *
 * Data file keys: users, tokens (extra valid tokens), inbox_paths, inbox (copied onto messages
 * stored by /outbound-send) and messages (wire format, in storage order).
 */
class PbxStubServer(host: String, port: Int, dataJson: String) : NanoHTTPD(host, port) {
    private class Stored(val seq: Long, val json: JsonObject)

    private class BadRequest(message: String) : Exception(message)

    private val gson = Gson()
    private val data = JsonParser.parseString(dataJson).asJsonObject
    private val users = data.get("users").objects()
    private val validTokens = (users.map { it.str("token") } + data.get("tokens").texts())
        .filter(String::isNotEmpty)
        .toSet()
    private val inboxPaths = data.get("inbox_paths").texts().map(::normalizePath).ifEmpty { listOf(DEFAULT_INBOX_PATH) }
    private val defaultInbox = data.get("inbox") as? JsonObject
    private val requestLog = CopyOnWriteArrayList<String>()

    // Guards stored and lastSeq; NanoHTTPD serves each connection on its own thread.
    private val lock = Any()
    private var lastSeq = 0L
    private val stored = ArrayList<Stored>()

    init {
        data.get("messages").objects().forEach { stored += Stored(++lastSeq, it.deepCopy()) }
    }

    /** "METHOD /path" of every request, in arrival order. */
    val requests: List<String>
        get() = requestLog

    /** Copies of the stored messages, in storage order. */
    fun messages(): List<JsonObject> = synchronized(lock) { stored.map { it.json.deepCopy() } }

    override fun serve(session: IHTTPSession): Response {
        requestLog += "${session.method} ${session.uri}"
        val path = normalizePath(session.uri.orEmpty())
        val method = session.method
        return try {
            // Read first, so an early answer leaves no unread body on a kept-alive connection.
            val body = readBody(session)
            when {
                path == LOGIN_PATH && method == Method.POST -> login(parseObject(body))
                path == LOGIN_PATH -> problem(Status.METHOD_NOT_ALLOWED, "method not allowed")
                !isAuthorized(session) -> problem(Status.UNAUTHORIZED, "invalid token")
                method == Method.GET && path in inboxPaths -> inbox(session.parameters)
                method == Method.POST && path == "/outbound-send" -> outboundSend(parseObject(body))
                method == Method.POST && path == "/messages/read" -> markRead(parseObject(body))
                else -> problem(Status.NOT_FOUND, "not found: $method $path")
            }
        } catch (e: BadRequest) {
            problem(Status.BAD_REQUEST, e.message.orEmpty())
        } catch (e: Exception) {
            problem(Status.INTERNAL_ERROR, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun readBody(session: IHTTPSession): String {
        val length = session.headers["content-length"]?.trim()?.toIntOrNull() ?: 0
        if (length <= 0) return ""
        val bytes = ByteArray(length)
        DataInputStream(session.inputStream).readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun parseObject(body: String): JsonObject =
        runCatching { JsonParser.parseString(body) }.getOrNull() as? JsonObject
            ?: throw BadRequest("malformed JSON body")

    private fun isAuthorized(session: IHTTPSession): Boolean {
        val header = session.headers["authorization"].orEmpty().trim()
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else ""
        return token.isNotEmpty() && token in validTokens
    }

    /** GET inbox: filters by since, sender_id and inbox_id, then pages by cursor and limit. */
    private fun inbox(params: Map<String, List<String>>): Response {
        fun all(name: String) = params[name].orEmpty().map(String::trim).filter(String::isNotEmpty)
        val limit = all("limit").firstOrNull()
            ?.let { it.toIntOrNull() ?: throw BadRequest("invalid limit") }
            ?.coerceIn(1, MAX_LIMIT) ?: DEFAULT_LIMIT
        val since = all("since").firstOrNull()?.let { it.toLongOrNull() ?: throw BadRequest("invalid since") }
        val after = all("cursor").firstOrNull()?.let {
            CURSOR.matchEntire(it)?.groupValues?.get(1)?.toLongOrNull() ?: throw BadRequest("invalid cursor")
        } ?: 0L
        val senderIds = all("sender_id")
        val inboxIds = all("inbox_id")
        return synchronized(lock) {
            val matching = stored.filter { it.seq > after && matches(it.json, since, senderIds, inboxIds) }
            val page = matching.take(limit)
            reply(Status.OK, JsonObject().apply {
                add("messages", JsonArray().apply { page.forEach { add(it.json.deepCopy()) } })
                // A cursor only while more pages remain: the end of the history carries none.
                val hasMore = matching.size > page.size
                if (hasMore) addProperty("next_cursor", "seq:${page.last().seq}")
                addProperty("has_more", hasMore)
            })
        }
    }

    /** An inbox_id filter only applies to messages that carry an inbox id. */
    private fun matches(message: JsonObject, since: Long?, senderIds: List<String>, inboxIds: List<String>): Boolean {
        if (since != null && (message.long("date") ?: 0L) < since) return false
        if (senderIds.isNotEmpty() && senderIds.none { sameNumber(it, localLine(message)) }) return false
        val messageInboxIds = listOf(message.str("inbox_id"), (message.get("inbox") as? JsonObject)?.str("id").orEmpty())
            .filter(String::isNotEmpty)
        return inboxIds.isEmpty() || messageInboxIds.isEmpty() || messageInboxIds.any { it in inboxIds }
    }

    /** POST /outbound-send {from, to, text, media?}: stores one outbound message. */
    private fun outboundSend(request: JsonObject): Response {
        val from = request.str("from")
        val to = request.str("to")
        val text = (request.get("text") as? JsonPrimitive)?.asString.orEmpty()
        val media = request.get("media") as? JsonArray ?: JsonArray()
        if (from.isEmpty() || to.isEmpty()) throw BadRequest("from and to are required")
        if (to.count(Char::isDigit) < 7) throw BadRequest("recipient rejected: $to")
        if (text.isBlank() && media.size() == 0) throw BadRequest("text or media is required")
        val id = synchronized(lock) {
            val seq = ++lastSeq
            stored += Stored(seq, JsonObject().apply {
                addProperty("id", "out-$seq")
                addProperty("direction", "outbound")
                addProperty("status", "sent")
                addProperty("body", text)
                addProperty("date", System.currentTimeMillis() / 1000L)
                addProperty("read", true)
                addProperty("from", from)
                addProperty("to", to)
                if (media.size() > 0) add("attachments", media.deepCopy())
                defaultInbox?.let { add("inbox", it.deepCopy()) }
            })
            "out-$seq"
        }
        return reply(Status.OK, JsonObject().apply {
            addProperty("id", id)
            addProperty("status", "sent")
        })
    }

    /**
     * POST /messages/read: sets `read` (default true) on messages of the given local line whose
     * remote numbers equal the participants, dated at or before readBefore. "updated" counts the
     * messages whose flag changed.
     */
    private fun markRead(request: JsonObject): Response {
        val local = request.get("localSender").texts().firstOrNull().orEmpty()
        val participants = request.get("participants").texts().map(::numberKey).filter(String::isNotEmpty).toSet() -
            numberKey(local)
        if (local.isEmpty() || participants.isEmpty()) throw BadRequest("localSender and participants are required")
        val read = (request.get("read") as? JsonPrimitive)?.asBoolean ?: true
        val readBefore = request.long("readBefore") ?: Long.MAX_VALUE
        val updated = synchronized(lock) {
            stored.count { entry ->
                val message = entry.json
                val hit = sameNumber(localLine(message), local) &&
                    remoteKeys(message) == participants &&
                    (message.long("date") ?: 0L) <= readBefore &&
                    message.bool("read") != read
                if (hit) message.addProperty("read", read)
                hit
            }
        }
        return reply(Status.OK, JsonObject().apply { addProperty("updated", updated) })
    }

    /** POST /auth/login {username, password}: answers the matching user's session. */
    private fun login(request: JsonObject): Response {
        val username = request.str("username")
        val password = (request.get("password") as? JsonPrimitive)?.asString.orEmpty()
        if (username.isEmpty() || password.isBlank()) throw BadRequest("username and password are required")
        val user = users.firstOrNull {
            it.str("username") == username && (it.get("password") as? JsonPrimitive)?.asString == password
        } ?: return problem(Status.UNAUTHORIZED, "invalid username or password")
        val displayName = user.str("display_name").ifEmpty { username }
        return reply(Status.OK, JsonObject().apply {
            addProperty("token", user.str("token"))
            user.str("endpoint").takeIf(String::isNotEmpty)?.let { addProperty("endpoint", it) }
            addProperty("inbox_path", inboxPaths.first())
            addProperty("default_sender", user.str("default_sender"))
            add("available_senders", JsonArray().apply { user.get("available_senders").texts().forEach { add(it) } })
            addProperty("account_label", displayName)
            addProperty("display_name", displayName)
            addProperty("session_source", user.str("session_source").ifEmpty { "user" })
            add("user", JsonObject().apply {
                addProperty("username", username)
                addProperty("display_name", displayName)
            })
        })
    }

    private fun reply(status: Status, body: JsonElement): Response =
        NanoHTTPD.newFixedLengthResponse(status, JSON_MIME, gson.toJson(body))

    private fun problem(status: Status, message: String): Response =
        reply(status, JsonObject().apply { addProperty("error", message) })

    companion object {
        private const val LOGIN_PATH = "/auth/login"
        private const val DEFAULT_INBOX_PATH = "/messages/inbox"
        private const val JSON_MIME = "application/json; charset=utf-8"
        private const val DEFAULT_LIMIT = 100
        private const val MAX_LIMIT = 500
        private val CURSOR = Regex("seq:(\\d+)")

        fun fromFile(host: String, port: Int, path: String): PbxStubServer =
            PbxStubServer(host, port, File(path).readText())
    }
}

/** The message's own line: "from" of an outbound message, "to" of an inbound one. */
private fun localLine(message: JsonObject): String = when (message.str("direction").lowercase()) {
    "outbound" -> message.get("from").texts().firstOrNull()
    "inbound" -> message.get("to").texts().firstOrNull()
    else -> null
}.orEmpty()

/** Remote numbers as keys: from + participants (inbound) or to + participants (outbound), minus the local line. */
private fun remoteKeys(message: JsonObject): Set<String> {
    val counterpartKey = if (message.str("direction").equals("outbound", ignoreCase = true)) "to" else "from"
    return (message.get(counterpartKey).texts() + message.get("participants").texts())
        .map(::numberKey)
        .filter(String::isNotEmpty)
        .toSet() - numberKey(localLine(message))
}

/** Numbers compare by digits; values without digits compare as lowercased text. */
private fun numberKey(value: String): String = value.filter(Char::isDigit).ifEmpty { value.trim().lowercase() }

private fun sameNumber(a: String, b: String): Boolean = numberKey(a).let { it.isNotEmpty() && it == numberKey(b) }

private fun normalizePath(path: String): String = path.trim().trimEnd('/').ifEmpty { "/" }

private fun JsonObject.str(key: String): String = (get(key) as? JsonPrimitive)?.asString?.trim().orEmpty()

private fun JsonObject.long(key: String): Long? =
    (get(key) as? JsonPrimitive)?.let { if (it.isNumber) it.asLong else it.asString.trim().toLongOrNull() }

private fun JsonObject.bool(key: String): Boolean = (get(key) as? JsonPrimitive)?.asBoolean ?: false

private fun JsonElement?.objects(): List<JsonObject> = (this as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** Strings of a value: a string, each element of an array, or an object's address (or number). */
private fun JsonElement?.texts(): List<String> = when (val element = this) {
    is JsonArray -> element.flatMap { it.texts() }
    is JsonObject -> listOf(element.str("address").ifEmpty { element.str("number") }).filter(String::isNotEmpty)
    is JsonPrimitive -> listOf(element.asString.trim()).filter(String::isNotEmpty)
    else -> emptyList()
}

/** Usage: --host 127.0.0.1 --port 18091 --data stubs/pbx-server/data.json; runs until killed. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    require(options.keys.all { it in setOf("--host", "--port", "--data") } && options.values.none(String::isEmpty)) {
        "usage: --host 127.0.0.1 --port 18091 --data stubs/pbx-server/data.json"
    }
    val host = options["--host"] ?: "127.0.0.1"
    val port = options["--port"]?.toInt() ?: 18091
    val server = PbxStubServer.fromFile(host, port, options["--data"] ?: "stubs/pbx-server/data.json")
    server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("PBX stub listening on http://$host:${server.listeningPort}")
    CountDownLatch(1).await()
}
