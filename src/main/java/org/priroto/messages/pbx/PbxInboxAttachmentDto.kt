/*
 * Describes one PBX inbox attachment, with empty or null defaults.
 */
package org.priroto.messages.pbx

data class PbxInboxAttachmentDto(
    val id: String = "",
    val url: String = "",
    val mimeType: String = "",
    val fileName: String = "",
    val sizeBytes: Long? = null,
)
