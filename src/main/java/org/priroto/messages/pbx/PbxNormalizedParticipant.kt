/*
 * Holds one participant's address, display name and role as plain strings.
 */
package org.priroto.messages.pbx

data class PbxNormalizedParticipant(
    val address: String,
    val displayName: String,
    val role: String,
)
