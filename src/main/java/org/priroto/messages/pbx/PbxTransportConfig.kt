package org.priroto.messages.pbx

data class PbxTransportConfig(
    val mode: PbxTransportMode = PbxTransportMode.LOCAL,
    val endpoint: String = "",
    val token: String = "",
    val sender: String = "",
    val inboxPath: String = DEFAULT_PBX_INBOX_PATH,
) {
    val isPbxEnabled: Boolean
        get() = mode.isPbxEnabled

    val sanitizedEndpoint: String
        get() = endpoint.trim().removeSuffix("/")

    // Always exactly one leading slash; blank paths fall back to the default inbox.
    val normalizedInboxPath: String
        get() = buildString {
            append('/')
            append(inboxPath.trim().trim('/').ifBlank { "messages/inbox" })
        }
}
