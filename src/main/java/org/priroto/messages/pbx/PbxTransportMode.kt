/*
 * Lists the two transport modes, each with its string value.
 */
package org.priroto.messages.pbx

enum class PbxTransportMode(val value: String) {
    LOCAL("local"),
    PBX("pbx");

    val isPbxEnabled: Boolean
        get() = this == PBX

    companion object {
        fun fromValue(value: String?): PbxTransportMode {
            // Matches ignoring case, so "PBX" gives PBX, while null or unknown input falls back to
            // LOCAL.
            return entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: LOCAL
        }
    }
}
