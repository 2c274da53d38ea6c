/*
 * Context extensions that connect screens and receivers to the Room database, the contacts
 * provider, notifications and alarms. Each DAO accessor goes through MessagesDatabase.getInstance,
 * so every call reaches the one database of the application context. Participant lookups read
 * stored messages and fall back to the conversation's joined phone numbers. Notifications use the
 * thread id, and alarms the message id, as request codes, so a later call for the same thread or
 * message replaces the earlier one.
 */
package org.priroto.messages.extensions

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import androidx.core.app.NotificationCompat
import org.priroto.commons.models.PhoneNumber
import org.priroto.commons.models.SimpleContact
import org.priroto.messages.R
import org.priroto.messages.activities.MainActivity
import org.priroto.messages.databases.MessagesDatabase
import org.priroto.messages.helpers.Config
import org.priroto.messages.helpers.SCHEDULED_MESSAGE_ID
import org.priroto.messages.helpers.THREAD_ID
import org.priroto.messages.helpers.toComparablePbxSenderKey
import org.priroto.messages.interfaces.ConversationsDao
import org.priroto.messages.interfaces.MessagesDao
import org.priroto.messages.models.Conversation
import org.priroto.messages.models.Message
import org.priroto.messages.models.NamePhoto
import org.priroto.messages.receivers.ScheduledMessageReceiver

private const val TAG = "ContextExtensions"
/**
 * Used both to create the channel when it is missing and to build every received-message
 * notification.
 */
private const val RECEIVED_MESSAGES_CHANNEL_ID = "received_messages"

/**
 * Resolved on every access rather than kept here, from the application context when there is one.
 */
val Context.config: Config
    get() = Config.newInstance(applicationContext ?: this)

/**
 * Resolved through getInstance on every access, so it always reaches the database of the current
 * application context.
 */
val Context.messagesDB: MessagesDao
    get() = MessagesDatabase.getInstance(this).messagesDao()

val Context.conversationsDB: ConversationsDao
    get() = MessagesDatabase.getInstance(this).conversationsDao()

/**
 * Conversations not archived, newest first.
 */
fun Context.getConversations(): ArrayList<Conversation> = ArrayList(conversationsDB.getNonArchived())

/**
 * The newest [limit] messages of the thread, dated before [dateFrom] (epoch seconds) when it is
 * positive, returned oldest first. Attachments come from the database as stored, so
 * [getImageResolutions] changes nothing.
 */
@Suppress("UNUSED_PARAMETER")
fun Context.getMessages(
    threadId: Long,
    getImageResolutions: Boolean,
    dateFrom: Int = -1,
    limit: Int = 100,
): ArrayList<Message> {
    // Both queries return newest first with LIMIT, so paging back works by passing the oldest date
    // already shown. For example, dateFrom 1700 with limit 100 gives the 100 newest messages dated
    // before 1700. Zero or a negative dateFrom means no date bound.
    val newestFirst = if (dateFrom > 0) {
        messagesDB.getLatestThreadMessagesBefore(threadId, dateFrom, limit)
    } else {
        messagesDB.getLatestThreadMessages(threadId, limit)
    }
    // asReversed turns newest-first into oldest-first as a view, and the ArrayList copy keeps that
    // order.
    return ArrayList(newestFirst.asReversed())
}

/**
 * The participants of the thread's stored messages, one per number; when the thread has no
 * messages, one contact per number of the conversation's "|"-joined phone number. A participant
 * whose contact id is in [contactsMap] is replaced by that entry.
 */
fun Context.getThreadParticipants(
    threadId: Long,
    contactsMap: HashMap<Int, SimpleContact>?,
): ArrayList<SimpleContact> {
    // Participants of every message are gathered, so the same person appears once per message
    // until distinctBy below.
    val fromMessages = messagesDB.getThreadMessages(threadId).flatMap { it.participants }
    // The fallback runs whenever the stored messages yield no participants at all, including a
    // thread with none stored. "a|b" gives two placeholder contacts, each named by its number and
    // with contact id 0.
    val participants = fromMessages.ifEmpty {
        conversationsDB.getConversationWithThreadId(threadId)
            ?.phoneNumber
            ?.split("|")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.map { number ->
                SimpleContact(
                    rawId = 0,
                    contactId = 0,
                    name = number,
                    photoUri = "",
                    phoneNumbers = arrayListOf(PhoneNumber(number, 0, "", number)),
                    birthdays = arrayListOf(),
                    anniversaries = arrayListOf(),
                )
            }
            .orEmpty()
    }

    // A participant with a non-zero contact id takes its contactsMap entry when there is one.
    // Contact id 0, as on the placeholders, is never looked up.
    return participants
        .map { contact ->
            contact.contactId.takeIf { it != 0 }?.let { contactsMap?.get(it) } ?: contact
        }
        .distinctBy { contact ->
            val number = contact.phoneNumbers.firstOrNull()
                ?.let { phone -> phone.normalizedNumber.ifBlank { phone.value } }
                .orEmpty()
            // Duplicates are keyed by the first number, with the normalized form preferred, passed
            // through toComparablePbxSenderKey. Contacts with no number fall back to their
            // lowercased name. The first occurrence of each key is kept.
            if (number.isNotBlank()) "phone:${toComparablePbxSenderKey(number)}" else "name:${contact.name.lowercase()}"
        }
        .toCollection(ArrayList())
}

/**
 * Looks the number up in the contacts; the number itself, with no photo, when there is no match
 * or the lookup fails (no permission, no provider).
 */
fun Context.getNameAndPhotoFromPhoneNumber(number: String): NamePhoto {
    // A blank number is returned as given, without a provider query.
    if (number.isBlank()) {
        return NamePhoto(number, null)
    }

    try {
        // Uri.encode escapes characters such as '+' and '#' so the number stays one path segment.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val projection = arrayOf(
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_URI,
        )
        // use closes the cursor on every path, including the return from inside the block. A null
        // cursor, or one with no rows, falls through to the number.
        contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Columns are read by position in the projection's order: 0 is the display name
                // and 1 the photo uri. A blank name falls back to the number.
                val name = cursor.getString(0)?.takeIf { it.isNotBlank() } ?: number
                val photoUri = cursor.getString(1)?.takeIf { it.isNotBlank() }
                return NamePhoto(name, photoUri)
            }
        }
    } catch (e: Exception) {
        // Caught broadly, so a missing contacts permission (SecurityException) or a missing
        // provider degrades to showing the number.
        Log.w(TAG, "Contact lookup failed", e)
    }

    return NamePhoto(number, null)
}

/**
 * The image at [photoUri]; null when the uri is blank or cannot be read or decoded.
 */
fun Context.getNotificationBitmap(photoUri: String): Bitmap? {
    if (photoUri.isBlank()) {
        return null
    }

    // Any failure to open or decode the image is logged and gives null, so the notification simply
    // has no large icon. decodeStream also returns null for data it cannot decode.
    return try {
        contentResolver.openInputStream(Uri.parse(photoUri))?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        Log.w(TAG, "Cannot read notification photo $photoUri", e)
        null
    }
}

/**
 * Writes [conversation], replacing any row of the same thread. A custom title of [cachedConv] is
 * kept.
 */
fun Context.insertOrUpdateConversation(
    conversation: Conversation,
    cachedConv: Conversation? = conversationsDB.getConversationWithThreadId(conversation.threadId),
) {
    // Only a custom title is carried over. Every other field, including isArchived and
    // unreadCount, comes from conversation.
    val updated = if (cachedConv != null && cachedConv.usesCustomTitle) {
        conversation.copy(title = cachedConv.title, usesCustomTitle = true)
    } else {
        conversation
    }
    // REPLACE on the threadId primary key overwrites the whole row.
    conversationsDB.insertOrUpdate(updated)
}

/**
 * One notification per thread (a newer message replaces the thread's previous one); tapping it
 * opens the conversation list. A blank [sender] shows [address].
 */
@Suppress("UNUSED_PARAMETER")
fun Context.showReceivedMessageNotification(
    messageId: Long,
    address: String,
    sender: String,
    body: String,
    threadId: Long,
    bitmap: Bitmap?,
) {
    // With no notification manager, nothing is shown and nothing fails.
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // Checked so the channel is created only when it is missing.
    if (notificationManager.getNotificationChannel(RECEIVED_MESSAGES_CHANNEL_ID) == null) {
        notificationManager.createNotificationChannel(
            NotificationChannel(
                RECEIVED_MESSAGES_CHANNEL_ID,
                getString(R.string.channel_received_messages),
                NotificationManager.IMPORTANCE_HIGH,
            )
        )
    }

    val contentIntent = Intent(this, MainActivity::class.java).apply {
        putExtra(THREAD_ID, threadId)
        // CLEAR_TOP brings an existing MainActivity to the top instead of stacking a new one.
        // NEW_TASK allows starting it from a context that is not an activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // The request code comes from the thread id, so there is one PendingIntent per thread, and
    // FLAG_UPDATE_CURRENT swaps in the newest extras.
    val pendingIntent = PendingIntent.getActivity(
        this,
        threadId.hashCode(),
        contentIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notification = NotificationCompat.Builder(this, RECEIVED_MESSAGES_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(sender.ifBlank { address })
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setLargeIcon(bitmap)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .build()

    try {
        // The id matches the request code, so a new message of the thread replaces that thread's
        // earlier notification. A SecurityException from notify is logged instead of reaching the
        // caller.
        notificationManager.notify(threadId.hashCode(), notification)
    } catch (e: SecurityException) {
        Log.w(TAG, "Notification not allowed", e)
    }
}

/**
 * Sets one exact alarm per scheduled message in the database, at the message's date.
 */
fun Context.rescheduleAllScheduledMessages() {
    // With no alarm manager, no alarms are set.
    val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    messagesDB.getScheduledMessages().forEach { message ->
        val intent = Intent(this, ScheduledMessageReceiver::class.java)
            .putExtra(THREAD_ID, message.threadId)
            .putExtra(SCHEDULED_MESSAGE_ID, message.id)
        // The request code comes from the message id, so rescheduling a message replaces its alarm
        // instead of adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            message.id.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // date is in epoch seconds and alarms take milliseconds: 1700000000 becomes 1700000000000.
        // The Long literal makes the product a Long, because Int times Int would overflow. An
        // alarm time already in the past fires right away.
        val triggerAtMillis = message.date * 1000L
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
    }
}
