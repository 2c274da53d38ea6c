/*
 * Holds one inbox participant's address, display name and role, labelled by its name or else its
 * address.
 */
package org.priroto.messages.pbx

data class PbxInboxParticipantDto(
    val address: String = "",
    val displayName: String = "",
    val role: String = "remote"
) {
    fun getDisplayLabel(): String {
        return displayName.ifBlank { address }
    }
}
