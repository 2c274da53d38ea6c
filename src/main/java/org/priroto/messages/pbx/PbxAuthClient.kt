/*
 * Logs into a PBX server by posting JSON credentials to a login URL and turning the JSON reply
 * into a PbxLoginResult. login checks its inputs, builds the URL from the base URL and the
 * configured login path, and sends the request synchronously. It then maps the response fields,
 * trimming them and filling in defaults. The top-level helpers normalize URLs so that a base URL
 * and a path always join with exactly one slash. Failures surface as exceptions rather than as a
 * result value.
 */
package org.priroto.messages.pbx

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.gson.gson

class PbxAuthClient(private val context: Context) {
    fun login(baseUrl: String, username: String, password: String): PbxLoginResult {
        val normalizedBaseUrl = normalizePbxBaseUrl(baseUrl)
        if (normalizedBaseUrl.isBlank()) {
            throw IllegalArgumentException("PBX server URL is required")
        }
        // The username is trimmed for this check and for the payload, but the password is sent
        // exactly as typed.
        if (username.trim().isBlank()) {
            throw IllegalArgumentException("PBX username is required")
        }
        if (password.isBlank()) {
            throw IllegalArgumentException("PBX password is required")
        }

        // For example, base "x/" with path "/login/" gives "x/login".
        val loginUrl = buildPbxLoginUrl(normalizedBaseUrl, context.config.pbxAuthLoginPath)
        val payload = gson.toJson(
            PbxLoginRequest(
                username = username.trim(),
                password = password,
            )
        )

        val connection = (URL(loginUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connect and read each get 20 seconds, so one call can block for about 40 seconds.
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
        }

        try {
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload)
            }

            val statusCode = connection.responseCode
            // For non-2xx codes, HttpURLConnection puts the body on errorStream, and reading
            // inputStream would throw. A missing stream becomes an empty string.
            val responsePayload = if (statusCode in 200..299) {
                connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }

            if (statusCode !in 200..299) {
                throw IllegalStateException(
                    "PBX login failed (" + statusCode + ") at " + loginUrl + ": " + responsePayload.toSingleLineForLog()
                )
            }

            // Gson returns null for an empty body, which is turned into an explicit error here.
            val response = gson.fromJson(responsePayload, PbxLoginResponse::class.java)
                ?: throw IllegalStateException("PBX login returned an empty response")
            val token = response.token?.trim().orEmpty()
            if (token.isBlank()) {
                throw IllegalArgumentException("PBX login response did not include a token")
            }

            // If the server sends no endpoint, the base URL that was used for login is kept.
            return PbxLoginResult(
                endpoint = normalizePbxBaseUrl(response.endpoint.orEmpty()).ifBlank { normalizedBaseUrl },
                token = token,
                inboxPath = response.inboxPath?.trim().orEmpty(),
                defaultSender = response.defaultSender?.trim().orEmpty(),
                availableSenders = response.availableSenders.orEmpty(),
                accountLabel = response.resolvedAccountLabel(username),
                sessionSource = response.sessionSource?.trim().orEmpty(),
            )
        } finally {
            // This runs after a success and after every throw above.
            connection.disconnect()
        }
    }

    companion object {
        private const val NETWORK_TIMEOUT_MS = 20_000
    }
}

/**
 * Only one trailing slash is removed, so "a//" becomes "a/".
 */
fun normalizePbxBaseUrl(value: String): String = value.trim().removeSuffix("/")

fun buildPbxLoginUrl(baseUrl: String, loginPath: String): String {
    val normalizedBaseUrl = normalizePbxBaseUrl(baseUrl)
    // A blank path falls back to "auth/login".
    val normalizedPath = loginPath.trim().trim('/').ifBlank { "auth/login" }
    return "$normalizedBaseUrl/$normalizedPath"
}

/** Flattens line breaks and truncates to [maxLength] characters with an ellipsis. */
private fun String.toSingleLineForLog(maxLength: Int = 320): String {
    val flattened = replace('\n', ' ').replace('\r', ' ').trim()
    if (flattened.length <= maxLength) return flattened
    // A 400-character body becomes its first 320 characters plus the ellipsis.
    return flattened.take(maxLength) + "…"
}
