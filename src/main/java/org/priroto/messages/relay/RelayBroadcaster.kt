package org.priroto.messages.relay

import android.content.Context
import org.priroto.messages.extensions.config
import org.priroto.messages.models.Conversation
import org.priroto.messages.models.Message
import org.priroto.messages.relay.model.toApiConversation
import org.priroto.messages.relay.model.toApiMessageWithAttachments
import org.priroto.messages.services.RelayService

/**
 * Utility object for broadcasting messages to the relay.
 */
object RelayBroadcaster {

    /**
     * Broadcast a new message to the relay.
     * Works for both server and client modes.
     */
    fun broadcastMessage(context: Context, message: Message) {
        // Nothing is queued while the feature is off or the service is stopped, so events raised
        // then are simply dropped.
        if (!context.config.desktopRelayEnabled || !RelayService.isRunning()) return
        
        try {
            val apiMessage = message.toApiMessageWithAttachments(context)
            
            // Try client first, then server
            val client = RelayService.getClient()
            // A connected client takes precedence. The server is used only when there is no client
            // or it is disconnected, never both.
            if (client?.isConnected() == true) {
                client.pushNewMessage(apiMessage)
            } else {
                RelayService.getServer()?.broadcastNewMessage(apiMessage)
            }
        } catch (e: Exception) {
            // Broadcasting is best-effort. A failure, including in the conversion above, is logged
            // and never reaches the caller.
            e.printStackTrace()
        }
    }

    /**
     * Broadcast a conversation update to the relay.
     * Works for both server and client modes.
     */
    fun broadcastConversationUpdate(context: Context, conversation: Conversation) {
        // Same gate and client-before-server rule as broadcastMessage.
        if (!context.config.desktopRelayEnabled || !RelayService.isRunning()) return
        
        try {
            val apiConversation = conversation.toApiConversation(context)
            
            val client = RelayService.getClient()
            if (client?.isConnected() == true) {
                client.pushConversationUpdate(apiConversation)
            } else {
                RelayService.getServer()?.broadcastConversationUpdate(apiConversation)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
