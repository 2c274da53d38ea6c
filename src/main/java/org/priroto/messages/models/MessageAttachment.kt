/*
 * The attachment column of a message, holding its text and parts as one JSON value.
 */
package org.priroto.messages.models

data class MessageAttachment(
    val id: Long,
    val text: String,
    val attachments: ArrayList<Attachment>,
)
