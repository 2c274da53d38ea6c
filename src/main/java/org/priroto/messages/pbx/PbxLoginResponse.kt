/*
 * Gson model of the login reply in which every field is optional and nullable.
 * resolvedAccountLabel picks a display label from the account, top-level and user names.
 */
package org.priroto.messages.pbx

import com.google.gson.annotations.SerializedName

internal data class PbxLoginResponse(
    @SerializedName("token")
    val token: String? = null,
    @SerializedName("endpoint")
    val endpoint: String? = null,
    @SerializedName("inbox_path")
    val inboxPath: String? = null,
    @SerializedName("default_sender")
    val defaultSender: String? = null,
    @SerializedName("available_senders")
    val availableSenders: List<String>? = null,
    @SerializedName("account_label")
    val accountLabel: String? = null,
    @SerializedName("display_name")
    val displayName: String? = null,
    @SerializedName("session_source")
    val sessionSource: String? = null,
    @SerializedName("user")
    val user: PbxLoginUser? = null,
) {
    fun resolvedAccountLabel(fallbackUsername: String): String {
        // The first non-blank of account label, display name, user display name, user username and
        // the fallback wins, and is then trimmed. If all are null or blank, the result is an empty
        // string. Example: accountLabel " Desk " gives "Desk".
        return (accountLabel
            ?.takeIf { it.isNotBlank() }
            ?: displayName?.takeIf { it.isNotBlank() }
            ?: user?.displayName?.takeIf { it.isNotBlank() }
            ?: user?.username?.takeIf { it.isNotBlank() }
            ?: fallbackUsername.takeIf { it.isNotBlank() })
            ?.trim()
            .orEmpty()
    }
}
