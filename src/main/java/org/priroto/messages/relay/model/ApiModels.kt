/*
 * Converts the app's Conversation and Message models into the serializable data classes that the
 * relay API sends as JSON. toApiConversation asks getThreadParticipants for the thread's contacts
 * and flattens their phone numbers into one list. It prefers each number's normalized form, then
 * drops blank and duplicate entries. Messages can be converted in two ways: toApiMessage skips
 * attachments, and toApiMessageWithAttachments reads every attachment through the ContentResolver
 * and embeds its bytes as Base64. Thread ids are sent as strings through LongAsStringSerializer.
 */
package org.priroto.messages.relay.model

import android.content.Context
import android.util.Base64
import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.LongAsStringSerializer
import org.priroto.messages.extensions.getThreadParticipants
import org.priroto.messages.models.Conversation
import org.priroto.messages.models.Message

// Extension functions for conversions between models

fun Conversation.toApiConversation(context: Context): ApiConversation = ApiConversation(
    threadId = threadId,
    snippet = snippet,
    date = date,
    read = read,
    title = title,
    photoUri = photoUri,
    isGroupConversation = isGroupConversation,
    phoneNumber = phoneNumber,
    participantPhoneNumbers = context.getThreadParticipants(
        threadId,
        null,
    ).flatMap { contact ->
        contact.phoneNumbers.map { phone ->
            phone.normalizedNumber.ifBlank { phone.value }
        }
    }.filter { it.isNotBlank() }.distinct(),
    isArchived = isArchived,
)

/**
 * Copies the fields one for one and always sends an empty attachment list, so it needs no Context
 * and does no I/O.
 */
fun Message.toApiMessage(): ApiMessage = ApiMessage(
    id = id,
    body = body,
    type = type,
    status = status,
    date = date,
    read = read,
    threadId = threadId,
    isMMS = isMMS,
    senderPhoneNumber = senderPhoneNumber,
    senderName = senderName,
    senderPhotoUri = senderPhotoUri,
    subscriptionId = subscriptionId,
    isScheduled = isScheduled,
    isReceivedMessage = isReceivedMessage(),
    attachments = emptyList()
)

/**
 * Fills the same fields as toApiMessage but also embeds the attachments. Each file is held wholly
 * in memory, and Base64 makes it about a third larger, so 3 MB of bytes becomes 4 MB of text.
 */
fun Message.toApiMessageWithAttachments(context: Context): ApiMessage {
    // A message with no attachment object, or a null attachment list, gives an empty list.
    // mapNotNull drops only the entries whose stream came back null.
    val apiAttachments = attachment?.attachments?.mapNotNull { attachment ->
        try {
            // A null stream leads to the null branch below, which drops the attachment. An
            // exception goes to the catch instead, which keeps the attachment's metadata.
            val inputStream = context.contentResolver.openInputStream(attachment.uri)
            // use closes the stream even if readBytes throws; the exception then reaches the
            // catch.
            val bytes = inputStream?.use { it.readBytes() }
            if (bytes != null) {
                // NO_WRAP leaves out line breaks, so the Base64 text fits in one JSON string
                // unchanged.
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                // A missing attachment id becomes 0L, because the API field cannot be null.
                ApiAttachment(
                    id = attachment.id ?: 0L,
                    uri = attachment.uri.toString(),
                    mimetype = attachment.mimetype,
                    filename = attachment.filename,
                    data = base64,
                    width = attachment.width,
                    height = attachment.height
                )
            } else null
        } catch (e: Exception) {
            Log.e("ApiModels", "Error reading attachment: ${e.message}")
            // A read failure still returns the attachment's metadata with data null, so the
            // client can see it exists.
            ApiAttachment(
                id = attachment.id ?: 0L,
                uri = attachment.uri.toString(),
                mimetype = attachment.mimetype,
                filename = attachment.filename,
                data = null,
                width = attachment.width,
                height = attachment.height
            )
        }
    } ?: emptyList()
    // isReceivedMessage() is evaluated here and sent as a plain boolean.
    return ApiMessage(
        id = id,
        body = body,
        type = type,
        status = status,
        date = date,
        read = read,
        threadId = threadId,
        isMMS = isMMS,
        senderPhoneNumber = senderPhoneNumber,
        senderName = senderName,
        senderPhotoUri = senderPhotoUri,
        subscriptionId = subscriptionId,
        isScheduled = isScheduled,
        isReceivedMessage = isReceivedMessage(),
        attachments = apiAttachments
    )
}

/**
 * A conversation as the relay API sends it; date is in epoch seconds. threadId goes as a string:
 * PBX thread ids need more digits than a JavaScript number keeps.
 */
@Serializable
data class ApiConversation(
    @Serializable(with = LongAsStringSerializer::class) val threadId: Long,
    val snippet: String,
    val date: Int,
    val read: Boolean,
    val title: String,
    val photoUri: String,
    val isGroupConversation: Boolean,
    val phoneNumber: String,
    val participantPhoneNumbers: List<String>,
    val isArchived: Boolean,
)

/**
 * A message as the relay API sends it; date is in epoch seconds.
 */
@Serializable
data class ApiMessage(
    val id: Long,
    val body: String,
    val type: Int,
    val status: Int,
    val date: Int,
    val read: Boolean,
    @Serializable(with = LongAsStringSerializer::class) val threadId: Long,
    val isMMS: Boolean,
    val senderPhoneNumber: String,
    val senderName: String,
    val senderPhotoUri: String,
    val subscriptionId: Int,
    val isScheduled: Boolean,
    val isReceivedMessage: Boolean,
    val attachments: List<ApiAttachment>,
)

/**
 * Body of POST /api/messages. A null subscriptionId leaves the choice to the sender.
 */
@Serializable
data class SendMessageRequest(
    val addresses: List<String>,
    val body: String,
    val subscriptionId: Int? = null,
)
