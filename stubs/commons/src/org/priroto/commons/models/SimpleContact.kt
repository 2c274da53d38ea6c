// Stand-in for the commons library's SimpleContact model, written from its callers in this repo.
package org.priroto.commons.models

/** A message participant; stored as JSON by Gson. */
data class SimpleContact(
    val rawId: Int,
    val contactId: Int,
    val name: String,
    val photoUri: String,
    val phoneNumbers: ArrayList<PhoneNumber>,
    val birthdays: ArrayList<String>,
    val anniversaries: ArrayList<String>,
)
