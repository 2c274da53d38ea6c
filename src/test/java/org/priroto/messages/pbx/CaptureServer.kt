package org.priroto.messages.pbx

import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.CopyOnWriteArrayList

/** A loopback server that answers [status] and [body] and keeps "METHOD /path body" of each request. */
class CaptureServer(var status: Int = 200, var body: String = "{}") : NanoHTTPD("127.0.0.1", 0) {
    val seen = CopyOnWriteArrayList<String>()
    val url get() = "http://127.0.0.1:$listeningPort"

    init { start(SOCKET_READ_TIMEOUT, false) }

    override fun serve(session: IHTTPSession): Response {
        val files = HashMap<String, String>()
        // parseBody puts a POST body under postData; with none, the logged line ends in a blank.
        session.parseBody(files)
        seen += "${session.method} ${session.uri} ${files["postData"].orEmpty()}"
        return newFixedLengthResponse(Response.Status.lookup(status), "application/json", body)
    }
}
