/*
 * One media part of a message, kept as a uri string so Gson can write it. The uri property parses
 * that string on each access.
 */
package org.priroto.messages.models

import android.net.Uri

/**
 * One MMS part; stored inside [MessageAttachment] as JSON.
 */
data class Attachment(
    val id: Long?,
    val messageId: Long,
    val uriString: String,
    val mimetype: String,
    val width: Int,
    val height: Int,
    val filename: String,
) {
    val uri: Uri
        get() = Uri.parse(uriString)
}
