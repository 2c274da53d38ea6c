/*
 * On broadcast, runs scheduled-message rescheduling off the main thread, using goAsync to keep the
 * broadcast open until the work ends.
 */
package org.priroto.messages.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.priroto.commons.helpers.ensureBackgroundThread
import org.priroto.messages.extensions.rescheduleAllScheduledMessages

class RescheduleAlarmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        ensureBackgroundThread {
            context.rescheduleAllScheduledMessages()
            // Called only after rescheduling returns, so the broadcast is not released before the
            // work ends.
            pendingResult.finish()
        }
    }
}
