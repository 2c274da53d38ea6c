// Stand-in for the commons library's PhoneNumber model, written from its callers in this repo.
package org.priroto.commons.models

/** One number of a contact; stored as JSON by Gson inside message participants. */
data class PhoneNumber(
    val value: String,
    val type: Int,
    val label: String,
    val normalizedNumber: String,
)
