package org.priroto.messages.pbx

/**
 * Body of the PBX login POST; Gson writes the field names as the JSON keys.
 */
internal data class PbxLoginRequest(
    val username: String,
    val password: String,
)
