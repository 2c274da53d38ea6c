/*
 * Intent extra keys shared by the received-message notification, the scheduled-message alarms and
 * their receiver.
 */
package org.priroto.messages.helpers

// Intent extras
const val THREAD_ID = "thread_id"
const val SCHEDULED_MESSAGE_ID = "scheduled_message_id"
