/*
 * Handles the alarms set by rescheduleAllScheduledMessages. It loads the message by the id in the
 * intent, sends the body and parts to its participants' numbers, and then tells the refresh
 * listeners. The work runs on a background thread, while goAsync keeps the broadcast open until
 * finish is called.
 */
package org.priroto.messages.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.priroto.commons.helpers.ensureBackgroundThread
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.helpers.SCHEDULED_MESSAGE_ID
import org.priroto.messages.helpers.refreshConversations
import org.priroto.messages.helpers.refreshMessages
import org.priroto.messages.messaging.sendMessageCompat

/**
 * Fired by the alarm of a scheduled message: sends it, then removes its scheduled row. A failed
 * send is logged and the row stays.
 */
class ScheduledMessageReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "ScheduledMessageReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast pending after onReceive returns. The finally block calls
        // finish exactly once, even when sending throws.
        val pendingResult = goAsync()
        ensureBackgroundThread {
            try {
                sendScheduledMessage(context, intent)
            } catch (e: Exception) {
                Log.e(TAG, "Scheduled message not sent", e)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun sendScheduledMessage(context: Context, intent: Intent) {
        // getLongExtra's default 0 cannot be told apart from a real id, so presence is checked
        // first.
        if (!intent.hasExtra(SCHEDULED_MESSAGE_ID)) {
            Log.w(TAG, "Scheduled message alarm without a message id")
            return
        }
        val messageId = intent.getLongExtra(SCHEDULED_MESSAGE_ID, 0L)
        val message = context.messagesDB.getMessage(messageId)
        if (message == null) {
            Log.w(TAG, "Scheduled message $messageId is no longer stored")
            return
        }

        // Each number's raw value is used, or its normalized form when the value is blank. Blanks
        // are dropped, and a number shared by several participants is sent only once.
        val addresses = message.participants
            .flatMap { participant -> participant.phoneNumbers }
            .map { phone -> phone.value.trim().ifBlank { phone.normalizedNumber.trim() } }
            .filter { it.isNotBlank() }
            .distinct()

        context.sendMessageCompat(
            message.body,
            addresses = addresses,
            subId = message.subscriptionId,
            attachments = message.attachment?.attachments ?: emptyList(),
        )

        // The row is deleted only after sendMessageCompat returns normally. An exception skips
        // this step, so the row stays stored.
        context.messagesDB.deleteMessage(message.id)
        // Refresh listeners run on this background thread, not on the main thread.
        refreshMessages()
        refreshConversations()
    }
}
