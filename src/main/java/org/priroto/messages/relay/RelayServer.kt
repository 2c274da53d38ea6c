/*
 * Exposes the device's conversations and messages over HTTP and pushes live updates over
 * WebSocket, all from one NanoWSD instance on the given port. Every request first passes through
 * serve, which enforces the access token (except for the embedded web UI files) and then hands off
 * to NanoWSD, which either upgrades to a WebSocket via openWebSocket or calls serveHttp for
 * routing. Open sockets are kept in a shared thread-safe list that the broadcast methods walk and
 * that each socket leaves on close or error. The embedded page, script and stylesheet form a
 * browser client that authenticates with the cookie serve sets and calls the same API routes.
 */
package org.priroto.messages.relay

import android.content.Context
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.priroto.messages.extensions.getConversations
import org.priroto.messages.extensions.getMessages
import org.priroto.messages.messaging.sendMessageCompat
import org.priroto.messages.relay.model.ApiConversation
import org.priroto.messages.relay.model.ApiMessage
import org.priroto.messages.relay.model.SendMessageRequest
import org.priroto.messages.relay.model.toApiConversation
import org.priroto.messages.relay.model.toApiMessage

/**
 * WebSocket relay server for external message access.
 * Provides HTTP API and real-time WebSocket updates to clients that hold [accessToken].
 */
class RelayServer(
    private val context: Context,
    port: Int,
    val accessToken: String
) : NanoWSD(port) {

    /**
     * ignoreUnknownKeys lets a POST body carry fields SendMessageRequest lacks without failing to
     * decode. encodeDefaults makes encoded objects include properties that still hold their
     * default values, so clients always see every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Connected WebSocket clients
    private val webSocketClients = CopyOnWriteArrayList<RelayWebSocket>()

    /**
     * Runs for every request before NanoWSD's own dispatch. Example: GET /app.js with no token is
     * served. GET /api/status with no token gets 401. GET /?token=<correct> is served and also
     * sets the cookie, after which the page's fetch and WebSocket calls pass hasAccessToken by
     * cookie.
     */
    override fun serve(session: IHTTPSession): Response {
        // The web UI's own files hold no messages; the API and the WebSocket need the token, sent
        // as "Authorization: Bearer" or as the cookie that opening the web UI with ?token= sets.
        // The connection closes, since the request's body is left unread.
        if (session.uri !in WEB_UI_PATHS && !hasAccessToken(session)) {
            return errorResponse(401, "Unauthorized").apply { closeConnection(true) }
        }
        // super.serve decides between a WebSocket upgrade (openWebSocket) and a plain request
        // (serveHttp), so the token check above covers both.
        val response = super.serve(session)
        // The cookie is set only when the query token matches exactly; a wrong ?token= adds
        // nothing. It is added to whatever response super.serve produced. HttpOnly keeps page
        // scripts from reading it, and SameSite=Strict limits it to same-site requests.
        session.parameters["token"]?.firstOrNull()?.takeIf { it.isAccessToken() }?.let {
            response.addHeader("Set-Cookie", "$TOKEN_COOKIE=$it; Path=/; HttpOnly; SameSite=Strict")
        }
        return response
    }

    /**
     * NanoHTTPD stores header names in lower case, hence "authorization". removePrefix leaves the
     * value unchanged when it lacks "Bearer ", so a bare token in the header also matches. Either
     * source suffices; a missing header and a missing cookie together give false.
     */
    private fun hasAccessToken(session: IHTTPSession): Boolean =
        session.headers["authorization"]?.removePrefix("Bearer ")?.isAccessToken() == true ||
            session.cookies.read(TOKEN_COOKIE)?.isAccessToken() == true

    /**
     * Compares the whole byte arrays of the candidate and accessToken with MessageDigest.isEqual.
     * A different length or any differing byte gives false; both sides are encoded with the
     * platform default charset.
     */
    private fun String.isAccessToken(): Boolean =
        MessageDigest.isEqual(toByteArray(), accessToken.toByteArray())

    /**
     * Reached only after serve accepted the request and NanoWSD saw no WebSocket upgrade. Routes
     * are tried in order and the first match wins. Method is checked only on API routes, so the UI
     * files answer any method.
     */
    override fun serveHttp(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method

        return when {
            // API routes
            uri == "/api/conversations" && method == Method.GET -> handleGetConversations()
            // Worked example: "/api/conversations/42/messages" yields "42" and thread 42.
            // "/api/conversations/messages" also passes both tests, but removeSuffix finds no
            // "/messages" in the remaining "messages", so toLongOrNull fails and the return inside
            // the elvis leaves serveHttp with 404.
            uri.startsWith("/api/conversations/") && uri.endsWith("/messages") && method == Method.GET -> {
                val threadId = uri.removePrefix("/api/conversations/").removeSuffix("/messages")
                handleGetMessages(threadId.toLongOrNull() ?: return notFound(), session)
            }
            // Only POST sends; a GET to /api/messages falls through to 404.
            uri == "/api/messages" && method == Method.POST -> handleSendMessage(session)
            uri == "/api/status" && method == Method.GET -> handleStatus()
            
            // Serve web UI
            uri == "/" || uri == "/index.html" -> serveWebUI()
            // These static paths must match WEB_UI_PATHS exactly, or serve would demand a token
            // for a UI file or skip it for a route that should be protected.
            uri == "/app.js" -> serveAppJs()
            uri == "/style.css" -> serveStyleCss()
            
            else -> notFound()
        }
    }

    /**
     * Called by NanoWSD only for upgrade requests that already passed the token check in serve.
     * The socket is registered here and removed only by RelayWebSocket's onClose or onException;
     * without those removals the list would keep every socket ever opened.
     */
    override fun openWebSocket(handshake: IHTTPSession): WebSocket {
        val ws = RelayWebSocket(handshake)
        webSocketClients.add(ws)
        return ws
    }

    /**
     * Broadcast a new message to all connected clients.
     */
    fun broadcastNewMessage(message: ApiMessage) {
        // The inner encodeToString turns the message into a JSON string that is stored as a string
        // value, so data arrives double-encoded, e.g. {"type":"new_message","data":"{...}"} with
        // the inner quotes escaped. The web client calls JSON.parse on data a second time, so both
        // sides must change together.
        val payload = json.encodeToString(mapOf(
            "type" to "new_message",
            "data" to json.encodeToString(ApiMessage.serializer(), message)
        ))
        // webSocketClients is a CopyOnWriteArrayList, so the loop walks a snapshot and sockets
        // removing themselves meanwhile do not disturb it. An IOException from one client is
        // swallowed so the rest still get the payload; the failing client stays listed until its
        // own onClose or onException.
        webSocketClients.forEach { client ->
            try {
                client.send(payload)
            } catch (e: IOException) {
                // Client disconnected
            }
        }
    }

    /**
     * Broadcast conversation update to all connected clients.
     */
    fun broadcastConversationUpdate(conversation: ApiConversation) {
        // Same envelope as broadcastNewMessage, with type "conversation_update"; the web client
        // replaces the conversation with the matching threadId or prepends it when none matches.
        val payload = json.encodeToString(mapOf(
            "type" to "conversation_update",
            "data" to json.encodeToString(ApiConversation.serializer(), conversation)
        ))
        // Same per-client handling as in broadcastNewMessage: one failed send never stops delivery
        // to the others.
        webSocketClients.forEach { client ->
            try {
                client.send(payload)
            } catch (e: IOException) {
                // Client disconnected
            }
        }
    }

    /**
     * Maps each conversation the context returns to its API form and encodes the list as a JSON
     * array; an empty inbox gives "[]". Any exception, from the query or the mapping, becomes a
     * 500 whose error text includes the exception message.
     */
    private fun handleGetConversations(): Response {
        return try {
            val conversations = context.getConversations()
                .map { it.toApiConversation(context) }
            
            jsonResponse(json.encodeToString(conversations))
        } catch (e: Exception) {
            errorResponse(500, "Failed to fetch conversations: ${e.message}")
        }
    }

    /**
     * Both query parameters are optional; a missing or non-numeric value falls back to its
     * default, so ?limit=abc acts as 100 and no ?before acts as -1. Both go to getMessages as
     * limit and dateFrom with no range check here, so zero or negative values pass through as
     * given.
     */
    private fun handleGetMessages(threadId: Long, session: IHTTPSession): Response {
        return try {
            val params = session.parameters
            val limit = params["limit"]?.firstOrNull()?.toIntOrNull() ?: 100
            // before is parsed as an Int, so a value beyond Int range, such as a 13-digit number,
            // fails toIntOrNull and falls back to -1.
            val beforeDate = params["before"]?.firstOrNull()?.toIntOrNull() ?: -1

            val messages = context.getMessages(
                threadId = threadId,
                getImageResolutions = false,
                dateFrom = beforeDate,
                limit = limit
            ).map { it.toApiMessage() }

            jsonResponse(json.encodeToString(messages))
        } catch (e: Exception) {
            errorResponse(500, "Failed to fetch messages: ${e.message}")
        }
    }

    /**
     * Reads a JSON SendMessageRequest from the body, validates it and hands it to
     * sendMessageCompat. Returns {"success": true} once that call returns without throwing; decode
     * errors, short bodies and send failures all land in the catch as 500.
     */
    private fun handleSendMessage(session: IHTTPSession): Response {
        return try {
            // Parse request body
            val contentLength = session.headers["content-length"]?.toIntOrNull() ?: 0
            // Caps the body at 1 shl 20 = 1048576 bytes before anything is allocated. The
            // connection is closed because the oversized body stays unread in the stream.
            if (contentLength > MAX_REQUEST_BODY_BYTES) {
                return errorResponse(413, "Request body too large").apply { closeConnection(true) }
            }
            val body = ByteArray(contentLength)
            // readFully blocks until exactly contentLength bytes arrive; if the stream ends first
            // it throws EOFException, which the catch turns into 500.
            java.io.DataInputStream(session.inputStream).readFully(body)
            // Decodes the bytes with the platform default charset.
            val bodyStr = String(body)
            
            // Unknown fields are ignored through the json settings; malformed JSON or a missing
            // required field throws here and becomes 500, not 400.
            val request = json.decodeFromString<SendMessageRequest>(bodyStr)

            // Both checks run after decoding, so an empty addresses array or a body of only
            // whitespace such as "  " gets 400 before anything is sent.
            if (request.addresses.isEmpty()) {
                return errorResponse(400, "addresses is required")
            }

            if (request.body.isBlank()) {
                return errorResponse(400, "body is required")
            }

            // subscriptionId passes straight through as subId. attachments is always empty, so
            // this route sends text only.
            context.sendMessageCompat(
                text = request.body,
                addresses = request.addresses,
                subId = request.subscriptionId,
                attachments = emptyList()
            )

            jsonResponse("""{"success": true}""")
        } catch (e: Exception) {
            errorResponse(500, "Failed to send message: ${e.message}")
        }
    }

    /**
     * The map is Map<String, String>, so the client count goes out as a string, e.g.
     * "clients":"2". It counts sockets not yet removed by onClose or onException.
     */
    private fun handleStatus(): Response {
        return jsonResponse(json.encodeToString(mapOf(
            "status" to "running",
            "clients" to webSocketClients.size.toString(),
            "version" to "1.0.0"
        )))
    }

    /**
     * The three static handlers return the companion strings as fixed-length bodies. serve skips
     * the token check for their paths, so these responses must never carry message data.
     */
    private fun serveWebUI(): Response {
        return NanoWSD.newFixedLengthResponse(
            Response.Status.OK, "text/html", WEB_UI_HTML
        )
    }

    private fun serveAppJs(): Response {
        return NanoWSD.newFixedLengthResponse(
            Response.Status.OK, "application/javascript", APP_JS
        )
    }

    private fun serveStyleCss(): Response {
        return NanoWSD.newFixedLengthResponse(
            Response.Status.OK, "text/css", STYLE_CSS
        )
    }

    /**
     * Always 200 with application/json; callers must pass text that is already encoded JSON.
     */
    private fun jsonResponse(body: String): Response {
        return NanoWSD.newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            body
        )
    }

    /**
     * Maps the few codes this class uses to NanoHTTPD statuses; any other number, 500 included,
     * falls to INTERNAL_ERROR. Example: a message He said "hi" gives the body {"error": "He said
     * \"hi\""}, because JsonPrimitive prints the string quoted and escaped.
     */
    private fun errorResponse(code: Int, message: String): Response {
        val status = when (code) {
            400 -> Response.Status.BAD_REQUEST
            401 -> Response.Status.UNAUTHORIZED
            404 -> Response.Status.NOT_FOUND
            413 -> Response.Status.PAYLOAD_TOO_LARGE
            else -> Response.Status.INTERNAL_ERROR
        }
        // The message is written as an escaped JSON string literal
        return NanoWSD.newFixedLengthResponse(
            status,
            "application/json",
            """{"error": ${JsonPrimitive(message)}}"""
        )
    }

    /**
     * A 404 with the body {"error": "Not found"}.
     */
    private fun notFound(): Response {
        return errorResponse(404, "Not found")
    }

    /**
     * WebSocket connection handler.
     */
    inner class RelayWebSocket(handshake: IHTTPSession) : WebSocket(handshake) {
        /**
         * Nothing to do here: openWebSocket has already added the socket to webSocketClients.
         */
        override fun onOpen() {}

        /**
         * Removal goes by identity and is a no-op when the socket is already gone, so onClose
         * after onException is harmless. After this the socket gets no more broadcasts.
         */
        override fun onClose(
            code: WebSocketFrame.CloseCode?,
            reason: String?,
            initiatedByRemote: Boolean
        ) {
            webSocketClients.remove(this)
        }

        /**
         * Clients cannot query or send through the socket; every request goes through the HTTP
         * API, and the socket only carries broadcasts.
         */
        override fun onMessage(message: WebSocketFrame) {
            // Incoming frames are ignored
        }

        /**
         * Pongs need no handling.
         */
        override fun onPong(pong: WebSocketFrame?) {}

        /**
         * An error removes the socket from the broadcast list just as a close does.
         */
        override fun onException(exception: IOException?) {
            webSocketClients.remove(this)
        }
    }

    /**
     * WEB_UI_HTML holds the page markup. APP_JS looks up its element ids by name
     * (conversationList, messageList, composeForm, messageInput, newConversationModal,
     * connectionStatus and others), and STYLE_CSS styles the same ids, so renaming one needs the
     * matching change in both.
     */
    companion object {
        /**
         * Paths reachable without a token, checked in serve; they must list exactly the UI routes
         * in serveHttp. "/ws" is absent, so the WebSocket upgrade needs the token just like the
         * API.
         */
        private val WEB_UI_PATHS = setOf("/", "/index.html", "/app.js", "/style.css")
        /**
         * Name of the cookie written in serve and read by hasAccessToken; both rely on this one
         * constant.
         */
        private const val TOKEN_COOKIE = "relay_token"
        /**
         * 1 shl 20 = 1048576 bytes, the upper bound on a POST /api/messages body.
         */
        private const val MAX_REQUEST_BODY_BYTES = 1 shl 20

        // Embedded web UI - simple single-file app
        private val WEB_UI_HTML = """
<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>Priroto Messages</title>
    <link rel="stylesheet" href="/style.css">
</head>
<body>
    <div id="app">
        <aside id="sidebar">
            <header>
                <h1>Messages</h1>
                <button id="newConversation" title="New conversation">+</button>
            </header>
            <div id="conversationList"></div>
        </aside>
        <main id="chatArea">
            <div id="emptyState">
                <p>Select a conversation to start messaging</p>
            </div>
            <div id="chatView" class="hidden">
                <header id="chatHeader">
                    <h2 id="chatTitle"></h2>
                </header>
                <div id="messageList"></div>
                <form id="composeForm">
                    <input type="text" id="messageInput" placeholder="Type a message..." autocomplete="off">
                    <button type="submit">Send</button>
                </form>
            </div>
        </main>
    </div>
    
    <!-- New Conversation Modal -->
    <div id="newConversationModal" class="modal hidden">
        <div class="modal-content">
            <header>
                <h2>New Conversation</h2>
                <button class="close">&times;</button>
            </header>
            <form id="newConversationForm">
                <input type="tel" id="phoneNumber" placeholder="Phone number" required>
                <textarea id="initialMessage" placeholder="Message (optional)"></textarea>
                <button type="submit">Start Conversation</button>
            </form>
        </div>
    </div>
    
    <div id="connectionStatus" class="connected">Connected</div>
    <script src="/app.js"></script>
</body>
</html>
        """.trimIndent()

        /**
         * The browser client's init binds the handlers, loads /api/conversations and then opens a
         * WebSocket to /ws, retrying 3 seconds after each close. No request sends an Authorization
         * header, so all rely on the relay_token cookie. Each frame's data field is parsed a
         * second time to undo the double encoding. Sending posts to /api/messages without adding
         * the message locally; it appears only via a new_message broadcast, and the input is
         * restored if the request fails. formatTime multiplies by 1000, so date fields are read as
         * seconds. Text goes through escapeHtml, which round-trips through textContent.
         */
        private val APP_JS = "\n" + """
class MessagesApp {
    constructor() {
        this.conversations = [];
        this.currentThreadId = null;
        this.messages = [];
        this.ws = null;
        
        this.init();
    }
    
    async init() {
        this.bindEvents();
        await this.loadConversations();
        this.connectWebSocket();
    }
    
    bindEvents() {
        document.getElementById('newConversation').addEventListener('click', () => {
            document.getElementById('newConversationModal').classList.remove('hidden');
        });
        
        document.querySelector('#newConversationModal .close').addEventListener('click', () => {
            document.getElementById('newConversationModal').classList.add('hidden');
        });
        
        document.getElementById('newConversationForm').addEventListener('submit', (e) => {
            e.preventDefault();
            this.startNewConversation();
        });
        
        document.getElementById('composeForm').addEventListener('submit', (e) => {
            e.preventDefault();
            this.sendMessage();
        });
    }
    
    connectWebSocket() {
        const protocol = location.protocol === 'https:' ? 'wss:' : 'ws:';
        this.ws = new WebSocket(protocol + '//' + location.host + '/ws');
        
        this.ws.onopen = () => {
            document.getElementById('connectionStatus').className = 'connected';
            document.getElementById('connectionStatus').textContent = 'Connected';
        };
        
        this.ws.onclose = () => {
            document.getElementById('connectionStatus').className = 'disconnected';
            document.getElementById('connectionStatus').textContent = 'Disconnected';
            // Reconnect after 3 seconds
            setTimeout(() => this.connectWebSocket(), 3000);
        };
        
        this.ws.onmessage = (event) => {
            const payload = JSON.parse(event.data);
            if (payload.type === 'new_message') {
                const message = JSON.parse(payload.data);
                this.handleNewMessage(message);
            } else if (payload.type === 'conversation_update') {
                const conversation = JSON.parse(payload.data);
                this.handleConversationUpdate(conversation);
            }
        };
    }
    
    async loadConversations() {
        try {
            const response = await fetch('/api/conversations');
            this.conversations = await response.json();
            this.renderConversations();
        } catch (error) {
            console.error('Failed to load conversations:', error);
        }
    }
    
    renderConversations() {
        const list = document.getElementById('conversationList');
        list.innerHTML = this.conversations.map(conv => {
            const time = this.formatTime(conv.date);
            const activeClass = conv.threadId === this.currentThreadId ? 'active' : '';
            const unreadClass = !conv.read ? 'unread' : '';
            return '<div class="conversation-item ' + activeClass + ' ' + unreadClass + '" data-thread-id="' + conv.threadId + '">' +
                '<div class="conversation-title">' +
                    this.escapeHtml(conv.title || conv.phoneNumber) +
                    '<span class="conversation-time">' + time + '</span>' +
                '</div>' +
                '<div class="conversation-snippet">' + this.escapeHtml(conv.snippet) + '</div>' +
            '</div>';
        }).join('');
        
        list.querySelectorAll('.conversation-item').forEach(item => {
            item.addEventListener('click', () => {
                const threadId = item.dataset.threadId;
                this.selectConversation(threadId);
            });
        });
    }
    
    async selectConversation(threadId) {
        this.currentThreadId = threadId;
        const conversation = this.conversations.find(c => c.threadId === threadId);
        
        document.getElementById('emptyState').classList.add('hidden');
        document.getElementById('chatView').classList.remove('hidden');
        document.getElementById('chatTitle').textContent = conversation.title || conversation.phoneNumber;
        
        this.renderConversations(); // Update active state
        
        try {
            const response = await fetch('/api/conversations/' + threadId + '/messages');
            this.messages = await response.json();
            this.renderMessages();
            this.scrollToBottom();
        } catch (error) {
            console.error('Failed to load messages:', error);
        }
    }
    
    renderMessages() {
        const list = document.getElementById('messageList');
        list.innerHTML = this.messages.map(msg => {
            const typeClass = msg.isReceivedMessage ? 'received' : 'sent';
            const time = this.formatTime(msg.date);
            return '<div class="message ' + typeClass + '">' +
                '<div class="message-body">' + this.escapeHtml(msg.body) + '</div>' +
                '<div class="message-time">' + time + '</div>' +
            '</div>';
        }).join('');
    }
    
    async sendMessage() {
        const input = document.getElementById('messageInput');
        const body = input.value.trim();
        if (!body || !this.currentThreadId) return;
        
        const conversation = this.conversations.find(c => c.threadId === this.currentThreadId);
        if (!conversation) return;
        
        input.value = '';
        
        try {
            const response = await fetch('/api/messages', {
                method: 'POST',
                headers: { 'Content-Type': 'application/json' },
                body: JSON.stringify({
                    addresses: [conversation.phoneNumber],
                    body: body
                })
            });
            if (!response.ok) throw new Error('HTTP ' + response.status);
            // Message will appear via WebSocket
        } catch (error) {
            console.error('Failed to send message:', error);
            input.value = body; // Restore on failure
        }
    }
    
    async startNewConversation() {
        const phoneNumber = document.getElementById('phoneNumber').value.trim();
        const message = document.getElementById('initialMessage').value.trim();
        
        if (!phoneNumber) return;
        
        document.getElementById('newConversationModal').classList.add('hidden');
        document.getElementById('phoneNumber').value = '';
        document.getElementById('initialMessage').value = '';
        
        if (message) {
            try {
                await fetch('/api/messages', {
                    method: 'POST',
                    headers: { 'Content-Type': 'application/json' },
                    body: JSON.stringify({
                        addresses: [phoneNumber],
                        body: message
                    })
                });
            } catch (error) {
                console.error('Failed to send message:', error);
            }
        }
        
        // Reload conversations to get the new one
        await this.loadConversations();
    }
    
    handleNewMessage(message) {
        if (message.threadId === this.currentThreadId) {
            this.messages.push(message);
            this.renderMessages();
            this.scrollToBottom();
        }
        // Reload conversations to update snippet
        this.loadConversations();
    }
    
    handleConversationUpdate(conversation) {
        const index = this.conversations.findIndex(c => c.threadId === conversation.threadId);
        if (index >= 0) {
            this.conversations[index] = conversation;
        } else {
            this.conversations.unshift(conversation);
        }
        this.renderConversations();
    }
    
    scrollToBottom() {
        const list = document.getElementById('messageList');
        list.scrollTop = list.scrollHeight;
    }
    
    formatTime(timestamp) {
        const date = new Date(timestamp * 1000);
        const now = new Date();
        const isToday = date.toDateString() === now.toDateString();
        
        if (isToday) {
            return date.toLocaleTimeString([], { hour: '2-digit', minute: '2-digit' });
        }
        return date.toLocaleDateString([], { month: 'short', day: 'numeric' });
    }
    
    escapeHtml(text) {
        const div = document.createElement('div');
        div.textContent = text;
        return div.innerHTML;
    }
}

// Initialize app
new MessagesApp();
        """.trimIndent() + "\n"

        /**
         * A dark theme driven by the custom properties in :root. The script toggles the hidden
         * class, whose display: none !important overrides the flex layouts on the modal and chat
         * view. It also switches connectionStatus between connected and disconnected, and marks
         * conversation items with active and unread.
         */
        private val STYLE_CSS = "\n" + """
:root {
    --bg-primary: #1a1a2e;
    --bg-secondary: #16213e;
    --bg-tertiary: #0f3460;
    --accent: #e94560;
    --text-primary: #ffffff;
    --text-secondary: #a0a0a0;
    --border: #2a2a4a;
    --message-sent: #0f3460;
    --message-received: #2a2a4a;
}

* {
    margin: 0;
    padding: 0;
    box-sizing: border-box;
}

body {
    font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
    background: var(--bg-primary);
    color: var(--text-primary);
    height: 100vh;
    overflow: hidden;
}

#app {
    display: flex;
    height: 100vh;
}

/* Sidebar */
#sidebar {
    width: 320px;
    background: var(--bg-secondary);
    border-right: 1px solid var(--border);
    display: flex;
    flex-direction: column;
}

#sidebar header {
    padding: 1rem;
    display: flex;
    justify-content: space-between;
    align-items: center;
    border-bottom: 1px solid var(--border);
}

#sidebar h1 {
    font-size: 1.25rem;
}

#newConversation {
    width: 36px;
    height: 36px;
    border-radius: 50%;
    border: none;
    background: var(--accent);
    color: white;
    font-size: 1.5rem;
    cursor: pointer;
    display: flex;
    align-items: center;
    justify-content: center;
}

#conversationList {
    flex: 1;
    overflow-y: auto;
}

.conversation-item {
    padding: 1rem;
    border-bottom: 1px solid var(--border);
    cursor: pointer;
    transition: background 0.2s;
}

.conversation-item:hover {
    background: var(--bg-tertiary);
}

.conversation-item.active {
    background: var(--bg-tertiary);
    border-left: 3px solid var(--accent);
}

.conversation-item.unread {
    background: rgba(233, 69, 96, 0.1);
}

.conversation-title {
    font-weight: 500;
    margin-bottom: 0.25rem;
}

.conversation-snippet {
    color: var(--text-secondary);
    font-size: 0.875rem;
    white-space: nowrap;
    overflow: hidden;
    text-overflow: ellipsis;
}

.conversation-time {
    float: right;
    color: var(--text-secondary);
    font-size: 0.75rem;
}

/* Chat Area */
#chatArea {
    flex: 1;
    display: flex;
    flex-direction: column;
    background: var(--bg-primary);
}

#emptyState {
    flex: 1;
    display: flex;
    align-items: center;
    justify-content: center;
    color: var(--text-secondary);
}

#chatView {
    display: flex;
    flex-direction: column;
    height: 100%;
}

#chatView.hidden {
    display: none;
}

#chatHeader {
    padding: 1rem;
    background: var(--bg-secondary);
    border-bottom: 1px solid var(--border);
}

#chatHeader h2 {
    font-size: 1rem;
}

#messageList {
    flex: 1;
    overflow-y: auto;
    padding: 1rem;
    display: flex;
    flex-direction: column;
    gap: 0.5rem;
}

.message {
    max-width: 70%;
    padding: 0.75rem 1rem;
    border-radius: 1rem;
    word-wrap: break-word;
}

.message.sent {
    background: var(--message-sent);
    align-self: flex-end;
    border-bottom-right-radius: 0.25rem;
}

.message.received {
    background: var(--message-received);
    align-self: flex-start;
    border-bottom-left-radius: 0.25rem;
}

.message-time {
    font-size: 0.7rem;
    color: var(--text-secondary);
    margin-top: 0.25rem;
}

.message.sent .message-time {
    text-align: right;
}

/* Compose */
#composeForm {
    padding: 1rem;
    background: var(--bg-secondary);
    display: flex;
    gap: 0.5rem;
    border-top: 1px solid var(--border);
}

#messageInput {
    flex: 1;
    padding: 0.75rem 1rem;
    border: 1px solid var(--border);
    border-radius: 1.5rem;
    background: var(--bg-primary);
    color: var(--text-primary);
    font-size: 1rem;
}

#messageInput:focus {
    outline: none;
    border-color: var(--accent);
}

#composeForm button {
    padding: 0.75rem 1.5rem;
    border: none;
    border-radius: 1.5rem;
    background: var(--accent);
    color: white;
    font-size: 1rem;
    cursor: pointer;
}

#composeForm button:disabled {
    opacity: 0.5;
    cursor: not-allowed;
}

/* Modal */
.modal {
    position: fixed;
    top: 0;
    left: 0;
    width: 100%;
    height: 100%;
    background: rgba(0, 0, 0, 0.7);
    display: flex;
    align-items: center;
    justify-content: center;
    z-index: 1000;
}

.modal.hidden {
    display: none;
}

.modal-content {
    background: var(--bg-secondary);
    border-radius: 0.5rem;
    width: 90%;
    max-width: 400px;
    padding: 1.5rem;
}

.modal-content header {
    display: flex;
    justify-content: space-between;
    align-items: center;
    margin-bottom: 1rem;
}

.modal-content .close {
    background: none;
    border: none;
    color: var(--text-secondary);
    font-size: 1.5rem;
    cursor: pointer;
}

.modal-content input,
.modal-content textarea {
    width: 100%;
    padding: 0.75rem;
    margin-bottom: 1rem;
    border: 1px solid var(--border);
    border-radius: 0.25rem;
    background: var(--bg-primary);
    color: var(--text-primary);
    font-size: 1rem;
}

.modal-content textarea {
    min-height: 100px;
    resize: vertical;
}

.modal-content button[type="submit"] {
    width: 100%;
    padding: 0.75rem;
    border: none;
    border-radius: 0.25rem;
    background: var(--accent);
    color: white;
    font-size: 1rem;
    cursor: pointer;
}

/* Connection Status */
#connectionStatus {
    position: fixed;
    top: 1rem;
    right: 1rem;
    padding: 0.5rem 1rem;
    border-radius: 1rem;
    font-size: 0.75rem;
    z-index: 100;
}

#connectionStatus.connected {
    background: #2ecc71;
    color: white;
}

#connectionStatus.disconnected {
    background: #e74c3c;
    color: white;
}

.hidden {
    display: none !important;
}

/* Scrollbar */
::-webkit-scrollbar {
    width: 8px;
}

::-webkit-scrollbar-track {
    background: var(--bg-primary);
}

::-webkit-scrollbar-thumb {
    background: var(--border);
    border-radius: 4px;
}

::-webkit-scrollbar-thumb:hover {
    background: var(--text-secondary);
}
        """.trimIndent() + "\n"
    }
}
