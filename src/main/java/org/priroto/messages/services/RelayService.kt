/*
 * Keeps the single relay server in a companion field, so the server outlives any one intent and
 * its port and token can be read from anywhere through the static getters. A start command builds
 * a server only when none is stored. Later commands, including ones with another port or token,
 * leave the running server as it is. onDestroy stops the server and clears the field, after which
 * a new start command builds a fresh one.
 */
package org.priroto.messages.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.IOException
import java.security.SecureRandom
import org.priroto.messages.relay.RelayServer

/**
 * Started service that runs the relay's HTTP/WebSocket server until the service is destroyed.
 * The port comes from [EXTRA_PORT] (0 picks any free port), else [DEFAULT_PORT]. Clients need the
 * access token from [EXTRA_TOKEN], else a random one that [getToken] tells.
 */
class RelayService : Service() {
    /**
     * The service cannot be bound; clients reach the server over the network.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (server == null) {
            val port = intent?.getIntExtra(EXTRA_PORT, DEFAULT_PORT) ?: DEFAULT_PORT
            // A blank token extra counts as missing. The random token is 16 bytes from
            // SecureRandom, written as 32 lowercase hex characters.
            val token = intent?.getStringExtra(EXTRA_TOKEN)?.takeIf { it.isNotBlank() }
                ?: ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            val relayServer = RelayServer(applicationContext, port, token)
            try {
                // Timeout 0 keeps idle WebSocket clients connected.
                relayServer.start(0)
            } catch (e: IOException) {
                Log.e(TAG, "Relay server failed to start on port $port", e)
                // A failed start stops the service, and START_NOT_STICKY asks the system not to
                // recreate it.
                stopSelf()
                return START_NOT_STICKY
            }
            // Stored only after start succeeds, so the getters never report a server that failed
            // to start.
            server = relayServer
            Log.i(TAG, "Relay server listening on port ${relayServer.listeningPort}")
        }
        // START_STICKY asks the system to recreate the service if its process is killed. The
        // restart may come with a null intent, which falls back to DEFAULT_PORT and a new random
        // token.
        return START_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        server = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RelayService"
        const val EXTRA_PORT = "org.priroto.messages.extra.RELAY_PORT"
        const val EXTRA_TOKEN = "org.priroto.messages.extra.RELAY_TOKEN"
        const val DEFAULT_PORT = 8080

        /**
         * Volatile because the getters may run on threads other than the service's main thread.
         */
        @Volatile
        private var server: RelayServer? = null

        /**
         * The server must be stored and also report itself alive.
         */
        fun isRunning(): Boolean = server?.isAlive == true

        fun getServer(): RelayServer? = server

        /** The port the server listens on, or -1 when it is not running. */
        fun getPort(): Int = server?.listeningPort ?: -1

        /** The token relay clients must send, or null when the server is not running. */
        fun getToken(): String? = server?.accessToken
    }
}
