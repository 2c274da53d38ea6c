/*
 * Sends outgoing texts and thread read-state updates to a configured PBX relay as JSON HTTP POSTs
 * carrying a bearer token. Both public entry points pass their work through executeOffMainThread,
 * which runs it inline on a background caller or on a blocking worker thread when called from the
 * main thread. Sending normalizes and de-duplicates recipients, validates the request, then posts
 * one payload per recipient and throws if any of them fail. Read sync decides whether a thread
 * belongs to the relay, gathers its remote participants and posts a single request. Settings are
 * read from context.config on every call, so a configuration change takes effect on the next call.
 */
package org.priroto.messages.pbx

import android.content.Context
import android.os.Looper
import android.util.Log
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.gson.gson
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.models.Attachment
import org.priroto.messages.models.Message

class PbxTransportClient(private val context: Context) {
    /**
     * Returns false without any network call when PBX is disabled and true when every recipient
     * was accepted. Validation errors (IllegalArgumentException) and dispatch failures
     * (IllegalStateException) reach the caller, unlike syncThreadReadState.
     */
    fun sendOutboundMessage(
        text: String,
        addresses: List<String>,
        subscriptionId: Int,
        attachments: List<Attachment>,
        isMms: Boolean,
        messageId: Long? = null,
        senderOverride: String? = null
    ): Boolean {
        return executeOffMainThread {
            sendOutboundMessageInternal(
                text = text,
                addresses = addresses,
                subscriptionId = subscriptionId,
                attachments = attachments,
                isMms = isMms,
                messageId = messageId,
                senderOverride = senderOverride
            )
        }
    }

    /**
     * Any Exception, including one rethrown from the worker thread, is logged and turned into
     * false. A Throwable that is not an Exception, such as an Error, still propagates.
     */
    fun syncThreadReadState(threadId: Long): Boolean {
        return try {
            executeOffMainThread { syncThreadReadStateInternal(threadId) }
        } catch (e: Exception) {
            Log.w(TAG, "PBX read sync failed for threadId=$threadId", e)
            false
        }
    }

    private fun sendOutboundMessageInternal(
        text: String,
        addresses: List<String>,
        subscriptionId: Int,
        attachments: List<Attachment>,
        isMms: Boolean,
        messageId: Long? = null,
        senderOverride: String? = null
    ): Boolean {
        val transportConfig = context.config.pbxTransportConfig
        if (!transportConfig.isPbxEnabled) {
            return false
        }

        val normalizedAttachments = attachments.map {
            PbxAttachmentDescriptor(
                uri = it.uriString,
                mimeType = it.mimetype,
                filename = it.filename
            )
        }
        // Recipients are normalized before de-duplication, so "(555) 123-4567" and "5551234567"
        // both become "+15551234567" and get a single POST. Normalized entries that are empty are
        // dropped. A sender override is trimmed, and if it is blank the configured sender is used.
        val request = PbxOutboundMessage(
            text = text,
            addresses = addresses
                .map(::normalizePhoneNumberForRelay)
                .filter { it.isNotEmpty() }
                .distinct(),
            subscriptionId = subscriptionId,
            messageId = messageId,
            sender = normalizePhoneNumberForRelay(
                rawValue = senderOverride?.trim()?.takeIf { it.isNotBlank() }
                    ?: transportConfig.sender
            ),
            isMms = isMms,
            attachments = normalizedAttachments
        )
        // Runs before any connection is opened, so a bad request fails through require without
        // reaching the relay.
        validate(transportConfig, request)

        val dispatchUrl = buildDispatchUrl(transportConfig)
        val recipientCount = request.addresses.size
        Log.i(
            TAG,
            "PBX transport selected for ${if (request.isMms) "MMS" else "SMS"} to ${request.addresses.size} recipient(s) via ${transportConfig.sanitizedEndpoint}"
        )
        val failures = mutableListOf<String>()

        // Recipients are posted one after another. A failure is recorded and the loop continues,
        // so the later recipients are still attempted.
        request.addresses.forEachIndexed { index, address ->
            try {
                dispatchRecipient(
                    dispatchUrl = dispatchUrl,
                    token = transportConfig.token,
                    request = request,
                    address = address,
                    index = index,
                    total = recipientCount
                )
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "PBX outbound dispatch failed for recipient ${index + 1}/$recipientCount: $address",
                    e
                )
                failures += "$address -> ${e.localizedMessage ?: e.javaClass.simpleName}"
            }
        }

        // Even a partial failure throws. The message lists each failed address with its cause,
        // while the other recipients have already been sent.
        if (failures.isNotEmpty()) {
            throw IllegalStateException(
                "PBX outbound dispatch failed for ${failures.size}/${request.addresses.size} recipient(s): ${failures.joinToString("; ")}"
            )
        }

        return true
    }

    private fun syncThreadReadStateInternal(threadId: Long): Boolean {
        // Zero is treated as no thread, and no sync is attempted.
        if (threadId == 0L) return false

        val transportConfig = context.config.pbxTransportConfig
        if (!transportConfig.isPbxEnabled) {
            return false
        }

        val conversation = context.conversationsDB.getConversationWithThreadId(threadId)
        val latestMessage = context.messagesDB.getLatestThreadMessage(threadId)
        val threadSender = context.config.getPbxSenderForThread(threadId)
        // A thread is treated as PBX-backed when it or its latest message has a negative id or a
        // per-thread PBX sender is stored.
        val looksPbxBackedThread =
            threadId < 0L || (latestMessage?.id ?: 0L) < 0L || threadSender.isNotBlank()
        // Threads that do not look PBX-backed return false, so their read state stays local.
        if (!looksPbxBackedThread) return false

        // The sender is chosen in this order: the per-thread sender, then the selected inbox
        // sender, then the configured sender. A result that is blank after normalization is caught
        // by the check below.
        val localSender = normalizePhoneNumberForRelay(
            threadSender.ifBlank { context.config.pbxSelectedInboxSender }
                .ifBlank { transportConfig.sender }
        )
        val remoteAddresses = collectRemoteAddresses(
            localSender = localSender,
            conversationPhoneNumber = conversation?.phoneNumber.orEmpty(),
            latestMessage = latestMessage
        )
        if (localSender.isBlank() || remoteAddresses.isEmpty()) {
            Log.i(
                TAG,
                "Skipping PBX read sync for threadId=$threadId because sender or remote participants are missing"
            )
            return false
        }

        // The cutoff is the latest message date, then the conversation date, then the current time
        // converted from milliseconds to whole seconds as an Int.
        val readBefore = latestMessage?.date
            ?: conversation?.date
            ?: (System.currentTimeMillis() / 1000L).toInt()
        // A conversation id is built only when there is exactly one remote participant, for
        // example "+15550001111|+15552223333". Group threads send null.
        val request = PbxReadSyncRequest(
            conversationId = remoteAddresses.singleOrNull()
                ?.let { buildConversationId(localSender, it) },
            sourceThreadId = threadId,
            read = true,
            readBefore = readBefore.toLong(),
            localSender = PbxReadSyncIdentity(
                address = localSender
            ),
            participants = remoteAddresses.map { PbxReadSyncParticipant(address = it) }
        )

        dispatchReadSync(
            readSyncUrl = buildReadSyncUrl(transportConfig),
            token = transportConfig.token,
            request = request
        )
        return true
    }

    // Network calls are not allowed on the main thread, so run the block on a worker and wait for it.
    private fun executeOffMainThread(block: () -> Boolean): Boolean {
        // When called from any thread other than the main looper's, including a thread with no
        // looper, the block runs inline on that caller's thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return block()
        }

        val result = AtomicReference(false)
        val error = AtomicReference<Throwable?>()
        // The worker catches every Throwable so that nothing escapes on that thread. The error is
        // handed back to the waiting caller instead.
        val workerThread = Thread {
            try {
                result.set(block())
            } catch (t: Throwable) {
                error.set(t)
            }
        }
        workerThread.start()
        // join blocks the main thread until the block finishes. For a send, that can mean several
        // network round trips, each bounded by the connect and read timeouts.
        workerThread.join()
        // RuntimeException and Error are rethrown unchanged. Any other Throwable is wrapped under
        // the outbound message text, even when the block was a read sync.
        error.get()?.let { workerError ->
            when (workerError) {
                is RuntimeException -> throw workerError
                is Error -> throw workerError
                else -> throw IllegalStateException("PBX outbound dispatch failed", workerError)
            }
        }
        return result.get()
    }

    private fun dispatchRecipient(
        dispatchUrl: String,
        token: String,
        request: PbxOutboundMessage,
        address: String,
        index: Int,
        total: Int
    ) {
        // Only sender, recipient, text and media go into the payload. media is set to null rather
        // than an empty list when there are no attachments.
        val payload = gson.toJson(
            PbxOutboundDispatchRequest(
                from = request.sender.trim(),
                to = address,
                text = request.text,
                media = request.attachments.takeIf { it.isNotEmpty() }
            )
        )

        // Each recipient gets its own connection. The bearer token is trimmed here, while validate
        // only checks that it is not blank.
        val connection = (URL(dispatchUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer ${token.trim()}")
        }

        Log.i(
            TAG,
            "Dispatching PBX outbound request ${index + 1}/$total to $address (messageId=${request.messageId ?: "n/a"}, attachmentCount=${request.attachments.size})"
        )
        try {
            // use closes the writer, which flushes and closes the request body before responseCode
            // is read.
            BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use {
                it.write(payload)
            }

            // The body comes from inputStream for 2xx codes and from errorStream otherwise. A null
            // errorStream yields an empty string.
            val responseCode = connection.responseCode
            val responseBody = if (responseCode in 200..299) {
                connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            Log.i(
                TAG,
                "PBX outbound response ${index + 1}/$total for $address: status=$responseCode body=${responseBody.toSingleLineForLog()}"
            )

            // A non-2xx status becomes an exception, which the per-recipient loop in
            // sendOutboundMessageInternal catches and records.
            if (responseCode !in 200..299) {
                throw IllegalStateException(
                    buildDispatchFailureMessage(
                        responseCode = responseCode,
                        responseBody = responseBody,
                        dispatchUrl = dispatchUrl,
                        requestPayload = payload
                    )
                )
            }
        } finally {
            // Runs on success and failure alike, so the connection is released even when writing
            // or reading throws.
            connection.disconnect()
        }
    }

    private fun dispatchReadSync(
        readSyncUrl: String,
        token: String,
        request: PbxReadSyncRequest
    ) {
        // The whole request is serialized, including conversationId and direction, which can be
        // null.
        val payload = gson.toJson(request)
        val connection = (URL(readSyncUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer ${token.trim()}")
        }

        Log.i(
            TAG,
            "Dispatching PBX read sync for threadId=${request.sourceThreadId} to $readSyncUrl"
        )
        try {
            BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use {
                it.write(payload)
            }

            val responseCode = connection.responseCode
            val responseBody = if (responseCode in 200..299) {
                connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            Log.i(
                TAG,
                "PBX read sync response for threadId=${request.sourceThreadId}: status=$responseCode body=${responseBody.toSingleLineForLog()}"
            )

            // A rejected read sync throws here. syncThreadReadState turns that into false after
            // logging it.
            if (responseCode !in 200..299) {
                throw IllegalStateException(
                    "PBX read sync failed ($responseCode) at $readSyncUrl: ${responseBody.toSingleLineForLog()}"
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The path is appended directly to sanitizedEndpoint, so that value is expected to carry no
     * trailing slash.
     */
    private fun buildDispatchUrl(transportConfig: PbxTransportConfig) = "${transportConfig.sanitizedEndpoint}$OUTBOUND_SEND_PATH"

    private fun buildReadSyncUrl(transportConfig: PbxTransportConfig) = "${transportConfig.sanitizedEndpoint}$READ_SYNC_PATH"

    private fun buildDispatchFailureMessage(
        responseCode: Int,
        responseBody: String,
        dispatchUrl: String,
        requestPayload: String
    ): String {
        val compactBody = responseBody.toSingleLineForLog()
        // A 400 response produces a message that includes the expected field shape and the full
        // payload that was sent. Every other code reports only the status, URL and compacted body.
        return when (responseCode) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                "PBX outbound relay rejected POST $dispatchUrl with HTTP 400. Expected JSON fields: {\"from\":\"<sender>\",\"to\":\"<recipient>\",\"text\":\"<message>\",\"media\":[...optional...]}. Sent payload: $requestPayload. Relay response: $compactBody"
            }

            else -> "PBX outbound relay failed ($responseCode) at $dispatchUrl: $compactBody"
        }
    }

    /**
     * All checks use require, so the first failing check throws IllegalArgumentException with its
     * message. The sender check trims first, so a whitespace-only sender fails.
     */
    private fun validate(transportConfig: PbxTransportConfig, request: PbxOutboundMessage) {
        require(request.addresses.isNotEmpty()) { "PBX transport requires at least one destination address" }
        require(transportConfig.sanitizedEndpoint.isNotBlank()) { "PBX transport endpoint is not configured" }
        require(transportConfig.token.isNotBlank()) { "PBX transport token is not configured" }
        require(request.sender.trim().isNotBlank()) { "PBX transport sender is not configured" }
    }

    private fun collectRemoteAddresses(
        localSender: String,
        conversationPhoneNumber: String,
        latestMessage: Message?
    ): List<String> {
        // The linked set keeps first-seen order and drops repeats. Conversation numbers come
        // first, split on "|", then the latest message's sender, then its participants' numbers.
        // The local sender is excluded by comparing normalized forms.
        val remoteAddresses = linkedSetOf<String>()
        remoteAddresses += conversationPhoneNumber
            .split("|")
            .map(::normalizePhoneNumberForRelay)
            .filter { it.isNotBlank() }
            .filter { it != localSender }
        latestMessage?.senderPhoneNumber
            ?.let(::normalizePhoneNumberForRelay)
            ?.takeIf { it.isNotBlank() && it != localSender }
            ?.let { remoteAddresses += it }
        latestMessage?.participants
            ?.flatMap { it.phoneNumbers }
            ?.map { normalizePhoneNumberForRelay(it.value) }
            ?.filter { it.isNotBlank() }
            ?.filter { it != localSender }
            ?.forEach { remoteAddresses += it }
        return remoteAddresses.toList()
    }

    /**
     * The "|" separator matches the one used when splitting conversation phone numbers above.
     */
    private fun buildConversationId(localSender: String, remoteAddress: String): String = "$localSender|$remoteAddress"

    // Converts a number to E.164-like form; 10-digit numbers are treated as North American.
    private fun normalizePhoneNumberForRelay(rawValue: String): String {
        // Worked cases: "+44 20 1234" gives "+44201234", "(555) 123-4567" gives "+15551234567",
        // "15551234567" gives "+15551234567", and "1234567" stays "1234567". Input with no digits,
        // such as a short code name, is returned trimmed.
        val trimmed = rawValue.trim()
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

    /**
     * Line breaks become spaces so that a log entry stays on one line. Text longer than maxLength
     * is cut and marked with an ellipsis, so the result is at most maxLength + 1 characters.
     */
    private fun String.toSingleLineForLog(maxLength: Int = 320): String {
        val compact = replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
        if (compact.length <= maxLength) return compact
        return compact.take(maxLength) + "…"
    }

    private data class PbxReadSyncIdentity(
        val address: String
    )

    /**
     * role is never overridden in this class, so every participant is sent as "remote".
     */
    private data class PbxReadSyncParticipant(
        val address: String,
        val role: String = "remote"
    )

    /**
     * direction is never set in this class and is serialized as null. read defaults to true, and
     * the read-sync path passes true explicitly.
     */
    private data class PbxReadSyncRequest(
        val conversationId: String? = null,
        val sourceThreadId: Long,
        val direction: String? = null,
        val read: Boolean = true,
        val readBefore: Long,
        val localSender: PbxReadSyncIdentity,
        val participants: List<PbxReadSyncParticipant>
    )

    /**
     * The JSON shape of one per-recipient send. The 400 error message describes this same shape.
     */
    private data class PbxOutboundDispatchRequest(
        val from: String,
        val to: String,
        val text: String,
        val media: List<PbxAttachmentDescriptor>? = null
    )

    /**
     * The validated, normalized form of a send request. Its addresses are already unique and
     * non-empty, and its sender is the normalized override or configured sender.
     */
    private data class PbxOutboundMessage(
        val text: String,
        val addresses: List<String>,
        val subscriptionId: Int,
        val messageId: Long?,
        val sender: String,
        val isMms: Boolean,
        val attachments: List<PbxAttachmentDescriptor>
    )

    /**
     * Attachments are described by URI, MIME type and filename only. No file content is read or
     * uploaded by this class.
     */
    private data class PbxAttachmentDescriptor(
        val uri: String,
        val mimeType: String,
        val filename: String
    )

    companion object {
        private const val TAG = "PbxTransportClient"
        private const val OUTBOUND_SEND_PATH = "/outbound-send"
        private const val READ_SYNC_PATH = "/messages/read"
        /**
         * Applied separately to connecting and to reading, so a single request can wait up to 15
         * seconds at each stage.
         */
        private const val NETWORK_TIMEOUT_MS = 15000
    }
}
