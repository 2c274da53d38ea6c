/*
 * Room entity for one stored message. Participants and attachment pass through the JSON
 * converters, and the threadId index serves the per-thread queries.
 */
package org.priroto.messages.models

import android.provider.Telephony
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import org.priroto.commons.models.SimpleContact

/**
 * A stored SMS/MMS. [date] is in epoch seconds; rows pulled from the PBX have negative
 * ("synthetic") ids.
 */
@Entity(tableName = "messages", indices = [Index(value = ["threadId"])])
data class Message(
    @PrimaryKey val id: Long,
    val body: String,
    val type: Int,
    val status: Int,
    val participants: ArrayList<SimpleContact>,
    val date: Int,
    val read: Boolean,
    val threadId: Long,
    val isMMS: Boolean,
    val attachment: MessageAttachment?,
    val senderPhoneNumber: String,
    val senderName: String,
    val senderPhotoUri: String,
    val subscriptionId: Int,
    val isScheduled: Boolean,
) {
    /**
     * True only for the SMS inbox type. Sent, draft and every other type count as not received.
     */
    fun isReceivedMessage() = type == Telephony.Sms.MESSAGE_TYPE_INBOX
}
