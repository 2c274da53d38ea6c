/*
 * Process-wide listener registries that let background work, such as the scheduled-message
 * receiver, tell open screens to reload. CopyOnWriteArraySet lets listeners be added or removed
 * while a refresh iterates, and adding the same lambda instance twice keeps only one.
 */
package org.priroto.messages.helpers

import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet

private const val TAG = "Refresh"

/**
 * Open screens add a listener here to reload their messages. Listeners may be called from any
 * thread.
 */
val refreshMessagesListeners = CopyOnWriteArraySet<() -> Unit>()

/**
 * Open screens add a listener here to reload their conversation list. Listeners may be called
 * from any thread.
 */
val refreshConversationsListeners = CopyOnWriteArraySet<() -> Unit>()

/**
 * Calls every messages listener on the calling thread; a failing listener is logged and the rest
 * still run.
 */
fun refreshMessages() = invokeRefreshListeners(refreshMessagesListeners)

/**
 * Calls every conversations listener on the calling thread; a failing listener is logged and the
 * rest still run.
 */
fun refreshConversations() = invokeRefreshListeners(refreshConversationsListeners)

private fun invokeRefreshListeners(listeners: Collection<() -> Unit>) {
    // The set's iterator works on a snapshot, so a listener that adds or removes listeners during
    // the call does not disturb the loop.
    listeners.forEach { listener ->
        try {
            listener()
        } catch (e: Exception) {
            // Only Exception is caught, so an Error still propagates and stops the remaining
            // listeners.
            Log.e(TAG, "Refresh listener failed", e)
        }
    }
}
