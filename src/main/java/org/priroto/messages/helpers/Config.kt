/*
 * Normalizes PBX sender numbers and keeps the app's PBX and keyword settings in one
 * SharedPreferences file. The allowed normalizer snaps input onto a fixed list of locked senders,
 * while the unlocked one accepts any sender and expands ten-digit numbers with "+1". Both merge
 * functions dedupe by a key made of the digits, so "+15555550101" and "1 555 555 0101" collide.
 * Config reads every value from the file on each access, stores lists as JSON arrays and keeps one
 * sender route per thread under a key built from the thread id. clearPbxRuntimeState drops the
 * connection and route keys in one edit and leaves the mode and the repair generation.
 */
package org.priroto.messages.helpers

import android.content.Context
import android.content.SharedPreferences
import org.priroto.messages.extensions.gson.gson
import org.priroto.messages.pbx.DEFAULT_PBX_INBOX_PATH
import org.priroto.messages.pbx.PbxTransportConfig
import org.priroto.messages.pbx.PbxTransportMode

private const val DEFAULT_PBX_AUTH_LOGIN_PATH = "/auth/login"
/**
 * Only senders whose digits match one of these survive the allowed normalization and merge.
 */
val PBX_LOCKED_ACTIVE_SENDERS = listOf(
    "+15555550101",
    "+15555550102",
    "+15555550103",
)
/**
 * Maps each locked sender's key to its normalized form, e.g. key "15555550101" to "+15555550101";
 * senders with equal keys keep the last one, and blank keys are dropped so a blank lookup never
 * matches.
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
 * The blank transport sender is discarded by the blank-key check, so the result is the locked
 * senders, normalized and deduped, in list order.
 */
fun lockedPbxSyncSenderIds(): List<String> =
    mergeAllowedPbxSenders(
        existingSenders = emptyList(),
        candidates = PBX_LOCKED_ACTIVE_SENDERS,
        transportSender = "",
    )

/**
 * Any spelling of a locked sender maps to the locked form: "1 (555) 555-0101" normalizes to
 * "15555550101", whose key finds "+15555550101"; anything else yields "".
 */
fun normalizeAllowedPbxSender(value: String): String {
    val normalized = normalizePbxSenderIdentity(value)
    val key = toComparablePbxSenderKey(normalized)
    return PBX_LOCKED_ACTIVE_SENDERS_BY_KEY[key].orEmpty()
}

/**
 * Accepts any sender. Trace: " (555) 555-0102" has ten digits and no "+", so it becomes
 * "+15555550102"; "12345" has five and stays "12345"; "+44 20 1234" becomes "+44201234".
 */
fun normalizeUnlockedPbxSender(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    val digits = trimmed.filter(Char::isDigit)
    // Input with no digits, such as a name, is kept as typed apart from trimming.
    if (digits.isBlank()) return trimmed
    return when {
        trimmed.startsWith("+") -> "+$digits"
        digits.length == 10 -> "+1$digits"
        digits.length == 11 && digits.startsWith("1") -> "+$digits"
        // Eleven or more digits without a leading "+" gain one; one to nine digits stay bare.
        digits.length >= 11 -> "+$digits"
        else -> digits
    }
}

/**
 * Existing senders go first, then candidates, then the transport sender. Each one is mapped onto
 * its locked form, so entries sharing a key are already the same string and the first one seen
 * fixes the position.
 */
fun mergeAllowedPbxSenders(
    existingSenders: Collection<String>,
    candidates: Collection<String>,
    transportSender: String,
): List<String> {
    // A LinkedHashMap keeps the first insertion's position even when a later entry with the same
    // key replaces the value.
    val mergedBySenderKey = linkedMapOf<String, String>()
    (existingSenders + candidates + transportSender).forEach { candidate ->
        val normalized = normalizeAllowedPbxSender(candidate)
        val key = toComparablePbxSenderKey(normalized)
        // Input that maps to "", because it is blank or off the locked list, is skipped rather
        // than stored.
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

/**
 * Same merge without the locked list. Example: existing ["5550101"], candidates ["+5550101"] both
 * have key "5550101"; the first is stored, then replaced by the "+" form, which keeps the first
 * entry's position.
 */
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

/**
 * Canonical form for the locked list: "+" plus digits when the input starts with "+", bare digits
 * otherwise, e.g. "+1 555-555-0101" gives "+15555550101". Fewer than three digits, as in "ext 12",
 * leaves the trimmed text untouched.
 */
fun normalizePbxSenderIdentity(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    val digits = trimmed.filter(Char::isDigit)
    return when {
        digits.length < 3 -> trimmed
        trimmed.startsWith("+") -> "+$digits"
        else -> digits
    }
}

/**
 * Senders match when their digit strings agree, so "+" and punctuation are ignored; text with
 * fewer than three digits compares case-insensitively, e.g. "Office" and "office" share the key
 * "office".
 */
fun toComparablePbxSenderKey(value: String): String {
    val digits = value.filter(Char::isDigit)
    return if (digits.length >= 3) digits else value.lowercase()
}

/**
 * App settings in one SharedPreferences file. Every getter reads the file, so values written
 * through another instance are seen at once.
 */
class Config(val context: Context) {
    companion object {
        fun newInstance(context: Context) = Config(context)

        private const val PREFS_NAME = "Prefs"

        private const val PBX_TRANSPORT_MODE = "pbx_transport_mode"
        private const val PBX_TRANSPORT_ENDPOINT = "pbx_transport_endpoint"
        private const val PBX_TRANSPORT_TOKEN = "pbx_transport_token"
        private const val PBX_TRANSPORT_SENDER = "pbx_transport_sender"
        private const val PBX_INBOX_SYNC_PATH = "pbx_inbox_sync_path"
        private const val PBX_AUTH_LOGIN_PATH = "pbx_auth_login_path"
        private const val PBX_ACCOUNT_LABEL = "pbx_account_label"
        private const val PBX_SESSION_SOURCE = "pbx_session_source"
        private const val PBX_AVAILABLE_SENDERS = "pbx_available_senders"
        private const val PBX_SELECTED_INBOX_SENDER = "pbx_selected_inbox_sender"
        private const val PBX_INBOX_SYNC_CURSOR = "pbx_inbox_sync_cursor"
        private const val PBX_INBOX_SYNC_LAST_PROOF_JSON = "pbx_inbox_sync_last_proof_json"
        private const val PBX_INBOX_SYNC_LAST_PROOF_RUN_EPOCH_MS = "pbx_inbox_sync_last_proof_run_epoch_ms"
        private const val PBX_INBOX_SYNC_LAST_PROOF_MESSAGE_COUNT = "pbx_inbox_sync_last_proof_message_count"
        private const val PBX_INBOX_SYNC_LAST_PROOF_CONVERSATION_COUNT = "pbx_inbox_sync_last_proof_conversation_count"
        private const val PBX_HISTORY_REPAIR_GENERATION = "pbx_history_repair_generation"
        /**
         * The thread id is appended, e.g. thread 42 uses "pbx_thread_sender_42", and
         * clearPbxRuntimeState finds all routes by this prefix.
         */
        private const val PBX_THREAD_SENDER_PREFIX = "pbx_thread_sender_"

        /**
         * Saved profile keys are kept apart from the runtime keys, so a reset with
         * preserveDurability leaves them.
         */
        private const val PBX_SAVED_CUSTOM_ENDPOINT = "pbx_saved_custom_endpoint"
        private const val PBX_SAVED_CUSTOM_TOKEN = "pbx_saved_custom_token"
        private const val PBX_SAVED_CUSTOM_SENDER = "pbx_saved_custom_sender"
        private const val PBX_SAVED_CUSTOM_INBOX_PATH = "pbx_saved_custom_inbox_path"
        private const val PBX_SAVED_CUSTOM_ACCOUNT_LABEL = "pbx_saved_custom_account_label"
        private const val PBX_SAVED_CUSTOM_AVAILABLE_SENDERS = "pbx_saved_custom_available_senders"
        private const val PBX_SAVED_CUSTOM_SELECTED_INBOX_SENDER = "pbx_saved_custom_selected_inbox_sender"

        private const val BLOCKED_KEYWORDS = "blocked_keywords"

        // The keys restoreSnapshot in PbxLoginDialog writes back after a failed connect.
        private val PBX_RUNTIME_KEYS = listOf(
            PBX_TRANSPORT_ENDPOINT,
            PBX_TRANSPORT_TOKEN,
            PBX_TRANSPORT_SENDER,
            PBX_INBOX_SYNC_PATH,
            PBX_ACCOUNT_LABEL,
            PBX_SESSION_SOURCE,
            PBX_AVAILABLE_SENDERS,
            PBX_SELECTED_INBOX_SENDER,
            PBX_INBOX_SYNC_CURSOR,
            PBX_INBOX_SYNC_LAST_PROOF_JSON,
            PBX_INBOX_SYNC_LAST_PROOF_RUN_EPOCH_MS,
            PBX_INBOX_SYNC_LAST_PROOF_MESSAGE_COUNT,
            PBX_INBOX_SYNC_LAST_PROOF_CONVERSATION_COUNT,
        )

        /**
         * Removed together by clearSavedCustomPbxProfile, and by clearPbxRuntimeState when
         * durability is not preserved.
         */
        private val PBX_SAVED_CUSTOM_KEYS = listOf(
            PBX_SAVED_CUSTOM_ENDPOINT,
            PBX_SAVED_CUSTOM_TOKEN,
            PBX_SAVED_CUSTOM_SENDER,
            PBX_SAVED_CUSTOM_INBOX_PATH,
            PBX_SAVED_CUSTOM_ACCOUNT_LABEL,
            PBX_SAVED_CUSTOM_AVAILABLE_SENDERS,
            PBX_SAVED_CUSTOM_SELECTED_INBOX_SENDER,
        )
    }

    /**
     * Writes go through apply, which updates memory at once and saves to disk in the background.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Stored as the mode's value string; an unset mode is PBX.
     */
    var pbxTransportMode: PbxTransportMode
        get() = prefs.getString(PBX_TRANSPORT_MODE, null)
            ?.let { PbxTransportMode.fromValue(it) }
            ?: PbxTransportMode.PBX
        set(value) = prefs.edit().putString(PBX_TRANSPORT_MODE, value.value).apply()

    var pbxTransportEndpoint: String
        get() = getString(PBX_TRANSPORT_ENDPOINT)
        set(value) = putString(PBX_TRANSPORT_ENDPOINT, value)

    var pbxTransportToken: String
        get() = getString(PBX_TRANSPORT_TOKEN)
        set(value) = putString(PBX_TRANSPORT_TOKEN, value)

    var pbxTransportSender: String
        get() = getString(PBX_TRANSPORT_SENDER)
        set(value) = putString(PBX_TRANSPORT_SENDER, value)

    /**
     * An unset path reads DEFAULT_PBX_INBOX_PATH; a stored "" reads back as "", not the default.
     */
    var pbxInboxSyncPath: String
        get() = getString(PBX_INBOX_SYNC_PATH, DEFAULT_PBX_INBOX_PATH)
        set(value) = putString(PBX_INBOX_SYNC_PATH, value)

    /**
     * Built anew on each read from five separate preference reads, so it shows the latest values
     * but is not one atomic snapshot.
     */
    val pbxTransportConfig: PbxTransportConfig
        get() = PbxTransportConfig(
            mode = pbxTransportMode,
            endpoint = pbxTransportEndpoint,
            token = pbxTransportToken,
            sender = pbxTransportSender,
            inboxPath = pbxInboxSyncPath,
        )

    /**
     * Unset reads "/auth/login"; this key is in neither key list, so clearPbxRuntimeState never
     * removes it.
     */
    var pbxAuthLoginPath: String
        get() = getString(PBX_AUTH_LOGIN_PATH, DEFAULT_PBX_AUTH_LOGIN_PATH)
        set(value) = putString(PBX_AUTH_LOGIN_PATH, value)

    var pbxAccountLabel: String
        get() = getString(PBX_ACCOUNT_LABEL)
        set(value) = putString(PBX_ACCOUNT_LABEL, value)

    /**
     * "demo" or "user"; blank before any sign-in.
     */
    var pbxSessionSource: String
        get() = getString(PBX_SESSION_SOURCE)
        set(value) = putString(PBX_SESSION_SOURCE, value)

    /**
     * The one stored sender list, in its stored order.
     */
    var pbxAvailableSendersList: List<String>
        get() = getStringList(PBX_AVAILABLE_SENDERS)
        set(value) = putStringList(PBX_AVAILABLE_SENDERS, value)

    /**
     * The same list as [pbxAvailableSendersList]; iteration keeps the stored order.
     */
    var pbxAvailableSenders: Set<String>
        get() = LinkedHashSet(pbxAvailableSendersList)
        set(value) {
            // toList keeps the set's iteration order, so the stored JSON array matches it.
            pbxAvailableSendersList = value.toList()
        }

    var pbxSelectedInboxSender: String
        get() = getString(PBX_SELECTED_INBOX_SENDER)
        set(value) = putString(PBX_SELECTED_INBOX_SENDER, value)

    var pbxInboxSyncCursor: String
        get() = getString(PBX_INBOX_SYNC_CURSOR)
        set(value) = putString(PBX_INBOX_SYNC_CURSOR, value)

    var pbxInboxSyncLastProofJson: String
        get() = getString(PBX_INBOX_SYNC_LAST_PROOF_JSON)
        set(value) = putString(PBX_INBOX_SYNC_LAST_PROOF_JSON, value)

    /**
     * The proof timestamp and counts read 0 until written and return to 0 after
     * clearPbxRuntimeState.
     */
    var pbxInboxSyncLastProofRunEpochMs: Long
        get() = prefs.getLong(PBX_INBOX_SYNC_LAST_PROOF_RUN_EPOCH_MS, 0L)
        set(value) = prefs.edit().putLong(PBX_INBOX_SYNC_LAST_PROOF_RUN_EPOCH_MS, value).apply()

    var pbxInboxSyncLastProofMessageCount: Int
        get() = prefs.getInt(PBX_INBOX_SYNC_LAST_PROOF_MESSAGE_COUNT, 0)
        set(value) = prefs.edit().putInt(PBX_INBOX_SYNC_LAST_PROOF_MESSAGE_COUNT, value).apply()

    var pbxInboxSyncLastProofConversationCount: Int
        get() = prefs.getInt(PBX_INBOX_SYNC_LAST_PROOF_CONVERSATION_COUNT, 0)
        set(value) = prefs.edit().putInt(PBX_INBOX_SYNC_LAST_PROOF_CONVERSATION_COUNT, value).apply()

    /**
     * Not a runtime key, so it survives clearPbxRuntimeState; unset reads 0.
     */
    var pbxHistoryRepairGeneration: Int
        get() = prefs.getInt(PBX_HISTORY_REPAIR_GENERATION, 0)
        set(value) = prefs.edit().putInt(PBX_HISTORY_REPAIR_GENERATION, value).apply()

    val pbxSavedCustomEndpoint: String
        get() = getString(PBX_SAVED_CUSTOM_ENDPOINT)

    val pbxSavedCustomToken: String
        get() = getString(PBX_SAVED_CUSTOM_TOKEN)

    val pbxSavedCustomSender: String
        get() = getString(PBX_SAVED_CUSTOM_SENDER)

    val pbxSavedCustomInboxPath: String
        get() = getString(PBX_SAVED_CUSTOM_INBOX_PATH)

    val pbxSavedCustomAccountLabel: String
        get() = getString(PBX_SAVED_CUSTOM_ACCOUNT_LABEL)

    val pbxSavedCustomAvailableSenders: List<String>
        get() = getStringList(PBX_SAVED_CUSTOM_AVAILABLE_SENDERS)

    val pbxSavedCustomSelectedInboxSender: String
        get() = getString(PBX_SAVED_CUSTOM_SELECTED_INBOX_SENDER)

    /**
     * A saved profile needs both an endpoint and a token.
     */
    val hasSavedCustomPbxProfile: Boolean
        get() = pbxSavedCustomEndpoint.isNotBlank() && pbxSavedCustomToken.isNotBlank()

    /**
     * All seven keys go through one editor and one apply. Senders are stored as a JSON array with
     * duplicates dropped, the format getStringList reads back.
     */
    fun saveCustomPbxProfile(
        endpoint: String,
        token: String,
        sender: String,
        inboxPath: String,
        accountLabel: String,
        availableSenders: Collection<String>,
        selectedInboxSender: String,
    ) {
        prefs.edit()
            .putString(PBX_SAVED_CUSTOM_ENDPOINT, endpoint)
            .putString(PBX_SAVED_CUSTOM_TOKEN, token)
            .putString(PBX_SAVED_CUSTOM_SENDER, sender)
            .putString(PBX_SAVED_CUSTOM_INBOX_PATH, inboxPath)
            .putString(PBX_SAVED_CUSTOM_ACCOUNT_LABEL, accountLabel)
            .putString(PBX_SAVED_CUSTOM_AVAILABLE_SENDERS, gson.toJson(availableSenders.distinct()))
            .putString(PBX_SAVED_CUSTOM_SELECTED_INBOX_SENDER, selectedInboxSender)
            .apply()
    }

    /**
     * Afterwards hasSavedCustomPbxProfile is false and every saved getter reads "" or an empty
     * list.
     */
    fun clearSavedCustomPbxProfile() {
        removeKeys(PBX_SAVED_CUSTOM_KEYS)
    }

    /**
     * Maps a sender onto the locked list; "" when it is not on it.
     */
    fun normalizeConfiguredPbxSender(value: String): String = normalizeAllowedPbxSender(value)

    /**
     * Merges [senders] and the transport sender into the stored list; senders off the locked list
     * are dropped.
     */
    fun registerPbxSenders(senders: Collection<String>) {
        // Existing senders come first, so the stored order is kept and new ones are appended, with
        // the transport sender last when it is new; a stored sender no longer on the locked list
        // is dropped on this rewrite.
        pbxAvailableSendersList = mergeAllowedPbxSenders(
            existingSenders = pbxAvailableSendersList,
            candidates = senders,
            transportSender = pbxTransportSender,
        )
    }

    /**
     * "" when no sender is stored for the thread.
     */
    fun getPbxSenderForThread(threadId: Long): String = getString(PBX_THREAD_SENDER_PREFIX + threadId)

    /**
     * A blank sender removes the thread's route.
     */
    fun savePbxSenderForThread(threadId: Long, sender: String) {
        if (sender.isBlank()) {
            prefs.edit().remove(PBX_THREAD_SENDER_PREFIX + threadId).apply()
        } else {
            putString(PBX_THREAD_SENDER_PREFIX + threadId, sender)
        }
    }

    /**
     * Clears the connection, session, sender, cursor and proof settings and every per-thread
     * sender route. Without [preserveDurability] the saved custom profile goes too. The transport
     * mode, the history repair generation and the blocked keywords stay.
     */
    fun clearPbxRuntimeState(preserveDurability: Boolean) {
        // prefs.all lists every stored key, so routes for all threads are found by prefix without
        // knowing their ids.
        val threadRouteKeys = prefs.all.keys.filter { it.startsWith(PBX_THREAD_SENDER_PREFIX) }
        val savedProfileKeys = if (preserveDurability) emptyList() else PBX_SAVED_CUSTOM_KEYS
        removeKeys(PBX_RUNTIME_KEYS + threadRouteKeys + savedProfileKeys)
    }

    /**
     * Copied with toSet so callers never hold the set SharedPreferences returned; unset reads as
     * empty. Stored as a string set, so order is not kept.
     */
    var blockedKeywords: Set<String>
        get() = prefs.getStringSet(BLOCKED_KEYWORDS, null)?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet(BLOCKED_KEYWORDS, value).apply()

    /**
     * One editor and one apply, so every removal lands together.
     */
    private fun removeKeys(keys: Collection<String>) {
        val editor = prefs.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }

    private fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    private fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    // Lists are stored as a JSON array so their order survives.
    private fun getStringList(key: String): List<String> {
        val json = prefs.getString(key, null) ?: return emptyList()
        // Malformed JSON makes gson throw, which runCatching turns into null and so an empty list;
        // a stored "null" also parses to null, and null elements are filtered out.
        return runCatching { gson.fromJson(json, Array<String>::class.java) }
            .getOrNull()
            ?.filterNotNull()
            .orEmpty()
    }

    private fun putStringList(key: String, value: Collection<String>) {
        // distinct keeps first occurrences, so ["a", "b", "a"] is stored as ["a","b"].
        prefs.edit().putString(key, gson.toJson(value.distinct())).apply()
    }
}
