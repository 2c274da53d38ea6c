/*
 * Gson maps the JSON keys username and display_name onto these two nullable fields, leaving null
 * when absent.
 */
package org.priroto.messages.pbx

import com.google.gson.annotations.SerializedName

internal data class PbxLoginUser(
    @SerializedName("username")
    val username: String? = null,
    @SerializedName("display_name")
    val displayName: String? = null,
)
