/*
 * Room type converters that store a message's participant list and attachment as JSON text through
 * the shared Gson instance, and read them back.
 */
package org.priroto.messages.helpers

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import org.priroto.commons.models.SimpleContact
import org.priroto.messages.extensions.gson.gson
import org.priroto.messages.models.MessageAttachment

/**
 * Room stores participants and attachments as JSON text.
 */
class Converters {
    /**
     * TypeToken keeps the element type, which erasure would drop from a plain ArrayList class, so
     * the list comes back as SimpleContact items.
     */
    private val participantsType = object : TypeToken<ArrayList<SimpleContact>>() {}.type

    @TypeConverter
    fun jsonToParticipants(value: String?): ArrayList<SimpleContact> {
        // Null or blank column text reads as an empty list, never null.
        if (value.isNullOrBlank()) return ArrayList()
        return gson.fromJson<ArrayList<SimpleContact>>(value, participantsType) ?: ArrayList()
    }

    @TypeConverter
    fun participantsToJson(participants: ArrayList<SimpleContact>): String = gson.toJson(participants)

    @TypeConverter
    fun jsonToMessageAttachment(value: String?): MessageAttachment? {
        // Null or blank text means no attachment, and the write side stores null for a null
        // attachment.
        if (value.isNullOrBlank()) return null
        return gson.fromJson(value, MessageAttachment::class.java)
    }

    @TypeConverter
    fun messageAttachmentToJson(attachment: MessageAttachment?): String? = attachment?.let { gson.toJson(it) }
}
