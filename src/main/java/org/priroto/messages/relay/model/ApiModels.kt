package org.priroto.messages.relay.model

import android.content.Context
import android.util.Base64
import android.util.Log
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
 * Attachments are always left empty here, so no content is read. Use toApiMessageWithAttachments
 * when the data is needed.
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
    isReceivedMessage = isReceivedMessage,
    attachments = emptyList()
)

/**
 * Each attachment is read wholly into memory, and Base64 grows it by a third, so large MMS parts
 * cost that much heap per call.
 */
fun Message.toApiMessageWithAttachments(context: Context): ApiMessage {
    // A message with no attachment gives an empty list, never null.
    val apiAttachments = attachment?.attachments?.mapNotNull { attachment ->
        try {
            val inputStream = context.contentResolver.openInputStream(attachment.uri)
            // use closes the stream even if reading throws. A null stream drops the attachment
            // from the list entirely.
            val bytes = inputStream?.use { it.readBytes() }
            if (bytes != null) {
                // NO_WRAP keeps the output on one line with no newlines. Every 3 bytes become 4
                // characters, so 300 bytes give 400.
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                ApiAttachment(
                    id = attachment.id ?: 0L,
                    uri = attachment.uri.toString(),
                    mimeType = attachment.mimetype,
                    filename = attachment.filename,
                    base64Data = base64,
                    width = attachment.width,
                    height = attachment.height
                )
            } else null
        } catch (e: Exception) {
            Log.e("ApiModels", "Error reading attachment: ${e.message}")
            // A read failure still returns the attachment's metadata with base64Data null, so the
            // client can see it exists.
            ApiAttachment(
                id = attachment.id ?: 0L,
                uri = attachment.uri.toString(),
                mimeType = attachment.mimetype,
                filename = attachment.filename,
                base64Data = null,
                width = attachment.width,
                height = attachment.height
            )
        }
    } ?: emptyList()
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
        isReceivedMessage = isReceivedMessage,
        attachments = apiAttachments
    )
}
