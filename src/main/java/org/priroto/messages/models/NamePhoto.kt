/*
 * Result of a contact lookup: a display name, and a photo uri or null when there is none.
 */
package org.priroto.messages.models

data class NamePhoto(
    val name: String,
    val photoUri: String?,
)
