package org.priroto.messages.pbx

/**
 * displayLabel falls back from a blank label to address, then id.
 */
data class PbxInboxIdentityDto(
    val id: String = "",
    val address: String = "",
    val label: String = ""
) {
    val displayLabel: String
        get() = label.ifBlank { address.ifBlank { id } }
}
