/*
 * Holds one serializable attachment; data, width and height may be omitted, defaulting to null and
 * zero.
 */
package org.priroto.messages.relay.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiAttachment(
    val id: Long,
    val uri: String,
    val mimetype: String,
    val filename: String,
    val data: String? = null,
    val width: Int = 0,
    val height: Int = 0,
)
