package org.priroto.messages.helpers

private const val DEFAULT_PBX_AUTH_LOGIN_PATH = "/auth/login"
val PBX_LOCKED_ACTIVE_SENDERS = listOf(
    "+15555550101",
    "+15555550102",
    "+15555550103",
)
/**
 * Lookup by comparable key; blank keys are dropped and a duplicate key keeps the last sender.
 */
private val PBX_LOCKED_ACTIVE_SENDERS_BY_KEY =
    PBX_LOCKED_ACTIVE_SENDERS.map { sender ->
        normalizePbxSenderIdentity(sender)
    }.associateBy { sender ->
        toComparablePbxSenderKey(sender)
    }.filterKeys { key ->
        key.isNotBlank()
    }

/**
 * Empty existing senders and a blank transport sender give the locked list, deduplicated, in
 * declared order.
 */
fun lockedPbxSyncSenderIds(): List<String> =
    mergeAllowedPbxSenders(
        existingSenders = emptyList(),
        candidates = PBX_LOCKED_ACTIVE_SENDERS,
        transportSender = "",
    )

/**
 * Returns "" for anything off the locked list, so merging drops it. "1-555-555-0102" gives key
 * "15555550102" and maps to "+15555550102".
 */
fun normalizeAllowedPbxSender(value: String): String {
    val normalized = normalizePbxSenderIdentity(value)
    val key = toComparablePbxSenderKey(normalized)
    return PBX_LOCKED_ACTIVE_SENDERS_BY_KEY[key].orEmpty()
}

/**
 * "555-555-0101" becomes "+15555550101"; "12345" stays "12345"; text with no digits stays trimmed
 * text.
 */
fun normalizeUnlockedPbxSender(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    val digits = trimmed.filter(Char::isDigit)
    if (digits.isBlank()) return trimmed
    return when {
        trimmed.startsWith("+") -> "+$digits"
        digits.length == 10 -> "+1$digits"
        digits.length == 11 && digits.startsWith("1") -> "+$digits"
        digits.length >= 11 -> "+$digits"
        else -> digits
    }
}

fun mergeAllowedPbxSenders(
    existingSenders: Collection<String>,
    candidates: Collection<String>,
    transportSender: String,
): List<String> {
    // Insertion order is first-seen order; a later duplicate replaces the stored value only to add
    // a "+".
    val mergedBySenderKey = linkedMapOf<String, String>()
    (existingSenders + candidates + transportSender).forEach { candidate ->
        val normalized = normalizeAllowedPbxSender(candidate)
        val key = toComparablePbxSenderKey(normalized)
        // Skips blank input, including the empty transport sender.
        if (key.isBlank()) return@forEach
        val current = mergedBySenderKey[key]
        // prefer the "+"-prefixed form when two senders share a key
        mergedBySenderKey[key] =
            when {
                current.isNullOrBlank() -> normalized
                current.startsWith("+") -> current
                normalized.startsWith("+") -> normalized
                else -> current
            }
    }
    return mergedBySenderKey.values.toList()
}

fun mergeUnlockedPbxSenders(
    existingSenders: Collection<String>,
    candidates: Collection<String>,
    transportSender: String,
): List<String> {
    val mergedBySenderKey = linkedMapOf<String, String>()
    (existingSenders + candidates + transportSender).forEach { candidate ->
        val normalized = normalizeUnlockedPbxSender(candidate)
        val key = toComparablePbxSenderKey(normalized)
        if (key.isBlank()) return@forEach
        val current = mergedBySenderKey[key]
        // prefer the "+"-prefixed form when two senders share a key
        mergedBySenderKey[key] =
            when {
                current.isNullOrBlank() -> normalized
                current.startsWith("+") -> current
                normalized.startsWith("+") -> normalized
                else -> current
            }
    }
    return mergedBySenderKey.values.toList()
}

fun normalizePbxSenderIdentity(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    val digits = trimmed.filter(Char::isDigit)
    return when {
        // Under three digits the trimmed text is kept as is.
        digits.length < 3 -> trimmed
        trimmed.startsWith("+") -> "+$digits"
        else -> digits
    }
}

/**
 * "+15555550101" and "15555550101" share the key "15555550101"; short values compare
 * case-insensitively.
 */
fun toComparablePbxSenderKey(value: String): String {
    val digits = value.filter(Char::isDigit)
    return if (digits.length >= 3) digits else value.lowercase()
}
