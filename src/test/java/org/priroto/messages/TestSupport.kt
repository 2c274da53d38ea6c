/*
 * Shared test helpers start a PBX stub server from the checked-in data file, point the app's
 * config at it and drain background work, so tests can assert without waiting. Start the stub
 * first, then pass it to useStub, so the endpoint carries the port the stub actually bound. Call
 * settle after anything that starts background work.
 */
package org.priroto.messages

import android.content.Context
import android.os.Looper
import fi.iki.elonen.NanoHTTPD
import java.net.URI
import org.junit.Assert.assertTrue
import org.priroto.messages.extensions.config
import org.priroto.messages.pbx.PbxTransportMode
import org.priroto.pbxstub.PbxStubServer
import org.robolectric.Shadows.shadowOf

/** Shared by the tests and the README's start command. */
object TestSupport {
    const val ALICE_TOKEN = "alice-token"
    const val SENDER_ONE = "+15555550101"
    const val SENDER_TWO = "+15555550102"

    /** The PBX server stand-in with its own data file, on [port] of loopback (0: a free one). */
    fun startStub(port: Int = 0): PbxStubServer =
        PbxStubServer.fromFile("127.0.0.1", port, "stubs/pbx-server/data.json").apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }

    /**
     * This reads the port actually bound, so it only means something after start; with port 0 it
     * differs from the port requested.
     */
    fun PbxStubServer.endpoint() = "http://127.0.0.1:$listeningPort"

    /** Points the app's PBX settings at [stub], as the debug config seed would. */
    fun Context.useStub(stub: PbxStubServer, token: String = ALICE_TOKEN, sender: String = SENDER_ONE) {
        config.apply {
            pbxTransportMode = PbxTransportMode.PBX
            pbxTransportEndpoint = stub.endpoint()
            pbxTransportToken = token
            pbxTransportSender = sender
            // Both constants are always registered, whatever token and sender are passed, so tests
            // can later select either one.
            registerPbxSenders(listOf(SENDER_ONE, SENDER_TWO))
        }
    }

    /** The port of a build setting's endpoint, which must be on loopback: no test sends elsewhere. */
    fun loopbackPort(endpoint: String): Int {
        val uri = URI(endpoint)
        assertTrue("build with -Dpbx.*.endpoint=http://127.0.0.1:18091 (README)", uri.host == "127.0.0.1")
        return uri.port
    }

    /** Runs the main looper until no receiver's or screen's background work, nor what it posted back, is left. */
    fun settle() {
        // This loops because idling can start new background threads, and those threads post work
        // back to the main looper. It exits only when no thread named ensureBackgroundThread is
        // alive and the looper is idle. The 20 ms sleep gives running threads time to progress
        // between checks.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (Thread.getAllStackTraces().keys.any { it.isAlive && it.name == "ensureBackgroundThread" } || !shadowOf(Looper.getMainLooper()).isIdle)
    }
}
