/*
 * Fetches one page of PBX inbox messages over HTTP and turns it into normalized message and
 * conversation candidates. fetchAndMap drives the whole path. It validates the transport config,
 * fills default sender ids, builds a GET URL and reads the JSON body. It then parses a tolerant
 * envelope that tries several alternative key names, drops messages lacking a local or remote
 * identity and maps each survivor through the thread mapper. Results are deduplicated, sorted by
 * date, and some outbound messages are moved onto matching threads found in the local messages
 * database before grouping into conversations. The HTTP call blocks on HttpURLConnection, so
 * fetchAndMap belongs off the main thread.
 */
package org.priroto.messages.pbx

import android.content.Context
import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.extensions.gson.gson
import org.priroto.messages.extensions.gson.optBoolean
import org.priroto.messages.extensions.gson.optJsonArray
import org.priroto.messages.extensions.gson.optJsonObject
import org.priroto.messages.extensions.gson.optLong
import org.priroto.messages.extensions.gson.optString
import org.priroto.messages.helpers.lockedPbxSyncSenderIds
import org.joda.time.DateTime

/**
 * Holds no state beyond the injected context and thread mapper, so each fetchAndMap call builds
 * its request and result from scratch.
 */
class PbxInboxSyncService(
    private val context: Context,
    private val threadMapper: PbxInboxThreadMapper = PbxInboxThreadMapper()
) {
    /**
     * Failures propagate to the caller: require throws IllegalArgumentException for bad config,
     * error throws IllegalStateException for a non-2xx reply, and JSON or URL errors are not
     * caught. Only the local database lookups during reconciliation are wrapped in runCatching.
     * The returned batch carries the effective request so callers can see which sender ids were
     * actually sent.
     */
    fun fetchAndMap(request: PbxInboxSyncRequest = PbxInboxSyncRequest()): PbxNormalizedInboxSyncBatch {
        val transport = context.config.pbxTransportConfig
        validate(transport)

        // Sender ids given by the caller win. When the request has none, the configured available
        // senders are used, and only if that list is empty does the locked sender list apply.
        val effectiveRequest = request.withDefaultSenderIds(
            context.config.pbxAvailableSendersList.ifEmpty { lockedPbxSyncSenderIds() }
        )
        val requestUrl = buildRequestUrl(transport, effectiveRequest)
        val responseBody = executeGet(requestUrl = requestUrl, token = transport.token)
        val response = parseEnvelope(
            body = responseBody,
            requestUrl = requestUrl,
        )
        // The order is deliberate. Filtering before mapping means the thread mapper only sees
        // messages with both identities. distinctBy keeps the first occurrence in response order.
        // The sort is stable, so messages with equal dates keep response order. Reconciliation
        // runs last so conversations are grouped on the reconciled thread ids.
        val messages = response.messages
            .filter(::isPersistableMessage)
            .map(::mapMessageCandidate)
            .distinctBy { it.syntheticMessageId }
            .sortedWith(compareBy(PbxNormalizedMessageCandidate::dateEpochSeconds))
            .let(::reconcileRecentLocalOutboundThreads)
        val conversations = buildConversationCandidates(messages)

        return PbxNormalizedInboxSyncBatch(
            request = effectiveRequest,
            response = response,
            messages = messages,
            conversations = conversations,
        )
    }

    /**
     * Each check throws IllegalArgumentException with its own message. isNotBlank rejects
     * whitespace-only endpoints and tokens as well as empty ones.
     */
    private fun validate(transport: PbxTransportConfig) {
        require(transport.isPbxEnabled) { "PBX inbox sync requires PBX transport mode" }
        require(transport.sanitizedEndpoint.isNotBlank()) { "PBX inbox sync endpoint is not configured" }
        require(transport.token.isNotBlank()) { "PBX inbox sync token is not configured" }
    }

    private fun buildRequestUrl(
        transport: PbxTransportConfig,
        request: PbxInboxSyncRequest,
    ): String {
        // The two parts are concatenated without inserting a separator, so any slash between them
        // must already be present in one of them.
        val baseUrl = transport.sanitizedEndpoint + transport.normalizedInboxPath
        return Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter("limit", request.limit.coerceAtLeast(1).toString())
            .appendQueryParameter("history", request.includeHistory.toString())
            .apply {
                // A blank cursor is omitted. A since value of 0 is still sent, because only null
                // skips it.
                request.cursor?.takeIf(String::isNotBlank)?.let { appendQueryParameter("cursor", it) }
                request.sinceEpochSeconds?.let { appendQueryParameter("since", it.toString()) }
                // Each non-blank id becomes its own repeated parameter, trimmed. For example [" a
                // ", "", "b"] yields inbox_id=a&inbox_id=b. Uri.Builder percent-encodes the
                // values.
                request.inboxIds
                    .mapNotNull { it.trim().takeIf(String::isNotBlank) }
                    .forEach { appendQueryParameter("inbox_id", it) }
                request.senderIds
                    .mapNotNull { it.trim().takeIf(String::isNotBlank) }
                    .forEach { appendQueryParameter("sender_id", it) }
            }
            .build()
            .toString()
    }

    /**
     * Returns the body only for 2xx codes; any other code becomes an exception whose message
     * includes the server's error body.
     */
    private fun executeGet(requestUrl: String, token: String): String {
        val connection = (URL(requestUrl).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = NETWORK_TIMEOUT_MS
            connection.readTimeout = NETWORK_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${token.trim()}")

            // Reading responseCode is what actually sends the request. Timeouts or connection
            // failures surface here as IOExceptions.
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null for some failures, in which case the body is the empty
            // string. use closes the reader before the status check.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                error("PBX inbox sync failed (${connection.responseCode}): $body")
            }
            return body
        } finally {
            // Runs on both success and failure, so the connection is released even when error
            // throws.
            connection.disconnect()
        }
    }

    private fun parseEnvelope(
        body: String,
        requestUrl: String,
    ): PbxInboxResponseEnvelope {
        // Gson returns null for an empty body. That case becomes an empty object, which yields
        // zero messages, no cursor and hasMore false.
        val root = gson.fromJson(body, JsonObject::class.java) ?: JsonObject()
        val data = root.optJsonObject("data") ?: JsonObject()
        // Paging metadata is searched in this precedence order: root paging, data paging, root
        // meta, data meta.
        val paging = root.optJsonObject("paging")
            ?: data.optJsonObject("paging")
            ?: root.optJsonObject("meta")
            ?: data.optJsonObject("meta")
            ?: JsonObject()
        // Keys are tried in order, checking root and then data for each key. A data.messages array
        // therefore beats a root.items array.
        val messageArray = firstJsonArray(
            primary = root,
            secondary = data,
            keys = arrayOf("messages", "items", "results")
        )
        // Array elements that are not JSON objects are dropped silently rather than failing the
        // page.
        val messages = messageArray
            ?.mapNotNull { it.optJsonObject }
            ?.map(::parseMessageDto)
            .orEmpty()
        // For each key in turn, paging is checked, then data, then root, before moving to the next
        // key. A cursor field inside data therefore loses to next_cursor anywhere.
        val nextCursor = firstStringInAny(arrayOf("next_cursor", "nextCursor", "cursor"), paging, data, root)
        // Without an explicit flag, more pages exist only when a cursor was returned
        val hasMore = firstBooleanInAny(arrayOf("has_more", "hasMore"), paging, data, root)
            ?: !nextCursor.isNullOrBlank()

        return PbxInboxResponseEnvelope(
            requestUrl = requestUrl,
            rawPayload = body,
            messages = messages,
            nextCursor = nextCursor,
            hasMore = hasMore,
        )
    }

    /**
     * The inbox is parsed first because the local sender falls back to its address and label.
     * Remote parsing then excludes both addresses so the user's own lines never appear as remote
     * participants.
     */
    private fun parseMessageDto(rawMessage: JsonObject): PbxInboxMessageDto {
        val direction = PbxInboxDirection.fromValue(
            firstStringIn(rawMessage, "direction", "message_direction", "flow", "type")
        )
        val inbox = parseInboxIdentity(rawMessage)
        val localSender = parseLocalSender(rawMessage, direction, inbox)
        val remoteParticipants = parseRemoteParticipants(rawMessage, direction, inbox, localSender)

        // When no id field holds a non-blank string, the fallback uses the JsonObject hash code.
        // That hash is computed from the object's members, so identical id-less payloads get the
        // same id. A missing date becomes 0 and a missing read flag becomes false.
        return PbxInboxMessageDto(
            externalMessageId = firstStringIn(
                rawMessage,
                "id",
                "message_id",
                "messageId",
                "external_id",
                "externalId",
                "sid",
                "uuid",
            ).orEmpty().ifBlank { "unknown-${rawMessage.hashCode()}" },
            direction = direction,
            deliveryState = PbxInboxDeliveryState.fromValue(
                firstStringIn(rawMessage, "status", "delivery_status", "deliveryState")
            ),
            body = firstStringIn(rawMessage, "body", "text", "message", "content").orEmpty(),
            dateEpochSeconds = parseEpochSeconds(rawMessage) ?: 0L,
            read = firstBooleanIn(rawMessage, "read", "is_read", "seen") ?: false,
            inbox = inbox,
            localSender = localSender,
            remoteParticipants = remoteParticipants,
            attachments = parseAttachments(rawMessage),
            threadHints = PbxInboxThreadHints(
                remoteConversationId = firstStringIn(
                    rawMessage,
                    "conversation_id",
                    "conversationId",
                    "thread_id",
                    "threadId",
                    "contact_id",
                ).orEmpty(),
                externalThreadId = firstStringIn(
                    rawMessage,
                    "external_thread_id",
                    "externalThreadId",
                    "pbx_thread_id",
                ).orEmpty(),
                mailboxId = firstStringIn(
                    rawMessage,
                    "mailbox_id",
                    "mailboxId",
                    "inbox_id",
                    "inboxId",
                ).orEmpty(),
            ),
            rawPayload = gson.toJson(rawMessage),
        )
    }

    /**
     * Keys are tried in order, and for each key the nested inbox, mailbox, account or channel
     * object is checked before the message itself. Missing values become empty strings rather than
     * nulls.
     */
    private fun parseInboxIdentity(rawMessage: JsonObject): PbxInboxIdentityDto {
        val inbox = firstJsonObject(rawMessage, "inbox", "mailbox", "account", "channel")
        return PbxInboxIdentityDto(
            id = firstStringInAny(
                arrayOf(
                    "id",
                    "inbox_id",
                    "inboxId",
                    "mailbox_id",
                    "mailboxId",
                    "account_id",
                    "channel_id",
                ),
                inbox,
                rawMessage,
            ).orEmpty(),
            address = firstStringInAny(
                arrayOf(
                    "address",
                    "number",
                    "did",
                    "inbox_address",
                    "mailbox_address",
                    "email",
                ),
                inbox,
                rawMessage,
            ).orEmpty(),
            label = firstStringInAny(
                arrayOf(
                    "label",
                    "name",
                    "display_name",
                    "displayName",
                    "inbox_name",
                    "mailbox_name",
                    "account_name",
                ),
                inbox,
                rawMessage,
            ).orEmpty(),
        )
    }

    /**
     * The address falls back in three steps: first explicit sender fields, then the
     * direction-specific top-level field (from for outbound, to for inbound), then the inbox
     * address. For example, an inbound message with no sender object and "to": "+15550100"
     * resolves to "+15550100". UNKNOWN direction skips the middle step.
     */
    private fun parseLocalSender(
        rawMessage: JsonObject,
        direction: PbxInboxDirection,
        inbox: PbxInboxIdentityDto,
    ): PbxInboxIdentityDto {
        val sender = firstJsonObject(rawMessage, "local_sender", "localSender", "sender", "line")
        val fallbackLocalAddress = when (direction) {
            PbxInboxDirection.OUTBOUND -> firstStringIn(rawMessage, "from", "from_number", "source")
            PbxInboxDirection.INBOUND -> firstStringIn(rawMessage, "to", "to_number", "destination")
            PbxInboxDirection.UNKNOWN -> null
        }

        return PbxInboxIdentityDto(
            id = firstStringInAny(
                arrayOf(
                    "id",
                    "sender_id",
                    "senderId",
                    "line_id",
                    "local_sender_id",
                    "localSenderId",
                ),
                sender,
                rawMessage,
            ).orEmpty(),
            address = firstStringInAny(
                arrayOf(
                    "address",
                    "number",
                    "did",
                    "phone_number",
                    "phoneNumber",
                ),
                sender,
                rawMessage,
            ).orEmpty().ifBlank { fallbackLocalAddress.orEmpty() }.ifBlank { inbox.address },
            label = firstStringInAny(
                arrayOf(
                    "label",
                    "name",
                    "display_name",
                    "displayName",
                    "sender_name",
                ),
                sender,
                rawMessage,
            ).orEmpty().ifBlank { inbox.label },
        )
    }

    /**
     * Produces the counterparties of the message with the user's own inbox and sender addresses
     * removed and duplicates collapsed.
     */
    private fun parseRemoteParticipants(
        rawMessage: JsonObject,
        direction: PbxInboxDirection,
        inbox: PbxInboxIdentityDto,
        localSender: PbxInboxIdentityDto,
    ): List<PbxInboxParticipantDto> {
        // Blank keys are removed, so participants whose address normalizes to empty are never
        // excluded here. Name-only participants survive this step.
        val excluded = setOf(
            normalizeComparableAddress(inbox.address),
            normalizeComparableAddress(localSender.address),
        ).filter { it.isNotBlank() }.toSet()

        // The direction decides which of from and to counts as remote. participants and contacts
        // are always appended after those fields.
        val participantElements = buildList {
            when (direction) {
                PbxInboxDirection.OUTBOUND -> {
                    rawMessage.get("to")?.let(::add)
                    rawMessage.get("recipients")?.let(::add)
                }
                PbxInboxDirection.INBOUND -> {
                    rawMessage.get("from")?.let(::add)
                    rawMessage.get("customer")?.let(::add)
                }
                PbxInboxDirection.UNKNOWN -> {
                    rawMessage.get("from")?.let(::add)
                    rawMessage.get("to")?.let(::add)
                }
            }
            rawMessage.get("participants")?.let(::add)
            rawMessage.get("contacts")?.let(::add)
        }

        // Participants with neither address nor name are dropped.
        return participantElements
            .flatMap(::parseParticipants)
            .filterNot { participant ->
                normalizeComparableAddress(participant.address) in excluded
            }
            .filter { it.address.isNotBlank() || it.displayName.isNotBlank() }
            .distinctBy {
                // The dedupe key joins the normalized address, name and role. For example, "+1
                // (555) 010-0200" and "15550100200" both reduce to 15550100200, so they merge when
                // the name and role also match.
                listOf(
                    normalizeComparableAddress(it.address),
                    it.displayName.trim().lowercase(),
                    it.role.trim().lowercase(),
                ).joinToString(separator = "|")
            }
    }

    /**
     * Accepts three shapes. A string becomes an address-only participant. An object is read field
     * by field with role defaulting to "remote". An array is flattened recursively, so nested
     * arrays also work. Any other element yields an empty list.
     */
    private fun parseParticipants(element: JsonElement): List<PbxInboxParticipantDto> {
        element.optString?.trim()?.takeIf(String::isNotBlank)?.let {
            return listOf(PbxInboxParticipantDto(address = it))
        }
        element.optJsonObject?.let { obj ->
            return listOf(
                PbxInboxParticipantDto(
                    address = firstStringIn(obj, "address", "number", "phone", "phone_number", "value").orEmpty(),
                    displayName = firstStringIn(obj, "name", "label", "display_name", "displayName").orEmpty(),
                    role = firstStringIn(obj, "role", "type").orEmpty().ifBlank { "remote" },
                )
            )
        }
        element.optJsonArray?.let { array ->
            return array.flatMap(::parseParticipants)
        }
        return emptyList()
    }

    /**
     * A missing array gives an empty list and non-object entries are skipped. Size accepts a JSON
     * number or a numeric string and stays null otherwise.
     */
    private fun parseAttachments(rawMessage: JsonObject): List<PbxInboxAttachmentDto> {
        val array = firstJsonArray(rawMessage, keys = arrayOf("attachments", "media", "files"))
        return array?.mapNotNull { element ->
            val obj = element.optJsonObject ?: return@mapNotNull null
            PbxInboxAttachmentDto(
                id = firstStringIn(obj, "id", "attachment_id", "attachmentId").orEmpty(),
                url = firstStringIn(obj, "url", "uri", "download_url", "downloadUrl").orEmpty(),
                mimeType = firstStringIn(obj, "mime_type", "mimeType", "content_type", "contentType").orEmpty(),
                fileName = firstStringIn(obj, "filename", "file_name", "name").orEmpty(),
                sizeBytes = firstLong(obj, "size", "size_bytes", "sizeBytes"),
            )
        } ?: emptyList()
    }

    /**
     * Trims the participant fields again and picks the visible sender from the direction. Outbound
     * uses the local sender. Inbound uses the first remote participant.
     */
    private fun mapMessageCandidate(dto: PbxInboxMessageDto): PbxNormalizedMessageCandidate {
        val thread = threadMapper.mapThread(dto)
        val remote = dto.remoteParticipants.map {
            PbxNormalizedParticipant(
                address = it.address.trim(),
                displayName = it.displayName.trim(),
                role = it.role.trim().ifBlank { "remote" },
            )
        }
        val primaryRemote = remote.firstOrNull()

        val (senderAddress, senderDisplayName) = when (dto.direction) {
            PbxInboxDirection.OUTBOUND -> {
                dto.localSender.address.trim() to dto.localSender.displayLabel
            }
            PbxInboxDirection.INBOUND -> {
                primaryRemote?.address.orEmpty() to primaryRemote?.displayName.orEmpty()
            }
            PbxInboxDirection.UNKNOWN -> {
                // For UNKNOWN direction the local address is used only when there is no remote
                // participant at all. A first remote with a blank address still wins.
                val address = primaryRemote?.address ?: dto.localSender.address.trim()
                val displayName = primaryRemote?.displayName.orEmpty().ifBlank { dto.localSender.displayLabel }
                address to displayName
            }
        }

        return PbxNormalizedMessageCandidate(
            syntheticMessageId = threadMapper.buildMessageSyntheticId(dto, thread),
            externalMessageId = dto.externalMessageId,
            resolvedThread = thread,
            direction = dto.direction,
            deliveryState = dto.deliveryState,
            body = dto.body,
            dateEpochSeconds = dto.dateEpochSeconds.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
            read = dto.read,
            type = dto.direction.toTelephonyType(),
            status = dto.deliveryState.toTelephonyStatus(),
            inbox = dto.inbox,
            localSender = dto.localSender,
            senderAddress = senderAddress,
            senderDisplayName = senderDisplayName,
            remoteParticipants = remote,
            attachments = dto.attachments,
            rawPayload = dto.rawPayload,
        )
    }

    /**
     * A message is kept only if at least one local and at least one remote identifier survives
     * normalization.
     */
    private fun isPersistableMessage(dto: PbxInboxMessageDto): Boolean {
        return hasUsableLocalIdentity(dto) && hasUsableRemoteIdentity(dto)
    }

    /**
     * Any one non-blank value is enough. A value such as "!!!" normalizes to empty and does not
     * count.
     */
    private fun hasUsableLocalIdentity(dto: PbxInboxMessageDto): Boolean {
        return listOf(
            dto.inbox.id,
            dto.inbox.address,
            dto.inbox.label,
            dto.localSender.id,
            dto.localSender.address,
            dto.localSender.label,
            dto.threadHints.mailboxId,
        ).any { normalizeComparableIdentity(it).isNotBlank() }
    }

    /**
     * Participant addresses or names are checked first. Without them, a remote conversation id or
     * an external thread id still qualifies the message.
     */
    private fun hasUsableRemoteIdentity(dto: PbxInboxMessageDto): Boolean {
        val hasRemoteParticipant = dto.remoteParticipants.any { participant ->
            normalizeComparableIdentity(participant.address).isNotBlank() ||
                normalizeComparableIdentity(participant.displayName).isNotBlank()
        }
        if (hasRemoteParticipant) return true

        return listOf(
            dto.threadHints.remoteConversationId,
            dto.threadHints.externalThreadId,
        ).any { normalizeComparableIdentity(it).isNotBlank() }
    }

    /**
     * Thread fields come from the latest message's resolved thread. maxByOrNull picks the first of
     * tied dates, and groupBy never yields empty groups.
     */
    private fun buildConversationCandidates(
        messages: List<PbxNormalizedMessageCandidate>
    ): List<PbxNormalizedConversationCandidate> {
        return messages.groupBy { it.threadId }
            .mapNotNull { (_, grouped) ->
                val latest = grouped.maxByOrNull { it.dateEpochSeconds } ?: return@mapNotNull null
                val thread = latest.resolvedThread
                PbxNormalizedConversationCandidate(
                    threadId = thread.threadId,
                    threadKey = thread.threadKey,
                    inboxKey = thread.inboxKey,
                    inboxLabel = thread.inboxLabel,
                    localSenderKey = thread.localSenderKey,
                    localSenderAddress = thread.localSenderAddress,
                    localSenderLabel = thread.localSenderLabel,
                    title = thread.title,
                    phoneNumber = thread.phoneNumber,
                    isGroupConversation = thread.isGroupConversation,
                    snippet = latest.body.ifBlank { latest.attachments.firstOrNull()?.fileName.orEmpty() },
                    lastActivityEpochSeconds = latest.dateEpochSeconds,
                    read = grouped.none { it.isIncoming && !it.read },
                    unreadCount = grouped.count { it.isIncoming && !it.read },
                    sourceMessageIds = grouped.map { it.syntheticMessageId }.sorted(),
                )
            }
            .sortedByDescending { it.lastActivityEpochSeconds }
    }

    // Moves outbound messages without remote participants onto a matching, recently stored local thread
    private fun reconcileRecentLocalOutboundThreads(
        messages: List<PbxNormalizedMessageCandidate>
    ): List<PbxNormalizedMessageCandidate> {
        // Candidates that fail the precondition or find no local match pass through unchanged, and
        // list order is preserved.
        return messages.map { candidate ->
            if (!shouldReconcileToRecentLocalThread(candidate)) {
                return@map candidate
            }

            val match = findRecentLocalThreadMatch(candidate)
                ?: return@map candidate

            // The thread key gets a fixed prefix plus the local thread id and the remote
            // conversation id is cleared. Participant keys are normalized, deduplicated and
            // sorted, and more than one remote participant marks the thread as a group.
            candidate.copy(
                resolvedThread = candidate.resolvedThread.copy(
                    threadId = match.threadId,
                    threadKey = "pbx-local-reconciled|thread=${match.threadId}",
                    participantKeys = match.remoteParticipants
                        .map { normalizeComparableAddress(it.address) }
                        .filter { it.isNotBlank() }
                        .distinct()
                        .sorted(),
                    title = match.title,
                    phoneNumber = match.phoneNumber,
                    isGroupConversation = match.remoteParticipants.size > 1,
                    remoteConversationId = "",
                ),
                remoteParticipants = match.remoteParticipants,
            )
        }
    }

    /**
     * Applies only to outbound messages with no remote participants whose resolved thread phone
     * number equals the sender's own. For example, a sender of "+1 555 010 0100" and a thread
     * number of "15550100100" normalize equal.
     */
    private fun shouldReconcileToRecentLocalThread(candidate: PbxNormalizedMessageCandidate): Boolean {
        if (candidate.direction != PbxInboxDirection.OUTBOUND) return false
        if (candidate.remoteParticipants.isNotEmpty()) return false

        val sender = normalizeComparableAddress(candidate.localSender.address)
        val threadPhoneNumber = normalizeComparableAddress(candidate.resolvedThread.phoneNumber)
        return sender.isNotBlank() && sender == threadPhoneNumber
    }

    /**
     * Finds a locally stored message with the same text, type and time window on a different
     * thread, then adopts that thread's remote participants.
     */
    private fun findRecentLocalThreadMatch(
        candidate: PbxNormalizedMessageCandidate
    ): LocalOutboundThreadMatch? {
        val body = candidate.body.trim()
        // A blank body returns null immediately, because a text lookup on an empty string would
        // match unrelated messages.
        if (body.isBlank()) return null

        val senderKey = normalizeComparableAddress(candidate.localSender.address)
        // Any exception from the database or config lookups yields null, leaving the candidate
        // unchanged.
        return runCatching {
            // The stored body must equal the trimmed candidate body exactly, so stored text with
            // surrounding whitespace does not match.
            context.messagesDB.getMessagesWithText(body)
                .asSequence()
                .filter { message ->
                    message.body == body &&
                        message.type == candidate.type &&
                        message.threadId != candidate.threadId &&
                        kotlin.math.abs(message.date - candidate.dateEpochSeconds) <= OUTBOUND_LOCAL_RECONCILE_WINDOW_SECONDS
                }
                .mapNotNull { message ->
                    val messageSenderKey = normalizeComparableAddress(context.config.getPbxSenderForThread(message.threadId))
                    // A thread with no configured sender is accepted. A thread configured for a
                    // different sender is rejected.
                    if (messageSenderKey.isNotBlank() && messageSenderKey != senderKey) return@mapNotNull null

                    // Each participant contributes only its first phone number. Participants
                    // matching the sender are dropped, and duplicates are merged by normalized
                    // address.
                    val remoteParticipants = message.participants.mapNotNull { participant ->
                        val phoneNumber = participant.phoneNumbers.firstOrNull()?.normalizedNumber
                            ?.trim()
                            .orEmpty()
                        val participantKey = normalizeComparableAddress(phoneNumber)
                        if (phoneNumber.isBlank() || participantKey == senderKey) return@mapNotNull null
                        PbxNormalizedParticipant(
                            address = phoneNumber,
                            displayName = participant.name.trim(),
                            role = "remote",
                        )
                    }.distinctBy { normalizeComparableAddress(it.address) }

                    // Threads whose only participant is the sender are skipped, because adopting
                    // them would leave no remote side.
                    if (remoteParticipants.isEmpty()) return@mapNotNull null

                    // The title uses the stored conversation title when it is non-blank; otherwise
                    // it joins each participant's name, or its address when the name is blank.
                    val conversation = context.conversationsDB.getConversationWithThreadId(message.threadId)
                    LocalOutboundThreadMatch(
                        threadId = message.threadId,
                        phoneNumber = remoteParticipants.firstOrNull()?.address.orEmpty(),
                        title = conversation?.title?.takeIf { it.isNotBlank() }
                            ?: remoteParticipants.joinToString(", ") { participant ->
                                participant.displayName.ifBlank { participant.address }
                            },
                        remoteParticipants = remoteParticipants,
                        secondsDelta = kotlin.math.abs(message.date - candidate.dateEpochSeconds),
                    )
                }
                .sortedWith(compareBy<LocalOutboundThreadMatch> { it.secondsDelta }.thenByDescending { it.threadId })
                .firstOrNull()
        }.getOrNull()
    }

    /**
     * Returns the value of the first listed key that holds a JSON object, skipping keys with other
     * value types.
     */
    private fun firstJsonObject(container: JsonObject, vararg keys: String): JsonObject? {
        return keys.asSequence()
            .mapNotNull { key -> container.optJsonObject(key) }
            .firstOrNull()
    }

    /**
     * For each key in turn, primary is checked before secondary.
     */
    private fun firstJsonArray(
        primary: JsonObject,
        secondary: JsonObject? = null,
        keys: Array<out String>
    ): JsonArray? {
        return keys.asSequence()
            .mapNotNull { key -> primary.optJsonArray(key) ?: secondary?.optJsonArray(key) }
            .firstOrNull()
    }

    private fun firstStringIn(container: JsonObject, vararg keys: String): String? {
        return firstStringInAny(keys, container)
    }

    /**
     * The search is key-major: every container is checked for one key before the next key is
     * tried. Values are trimmed and blanks skipped, so {"id": " ", "message_id": "42"} resolves to
     * "42".
     */
    private fun firstStringInAny(
        keys: Array<out String>,
        vararg containers: JsonObject?
    ): String? {
        return keys.asSequence().mapNotNull { key ->
            containers.asSequence()
                .mapNotNull { it?.get(key)?.optString?.trim()?.takeIf(String::isNotBlank) }
                .firstOrNull()
        }.firstOrNull()
    }

    private fun firstBooleanIn(container: JsonObject, vararg keys: String): Boolean? {
        return firstBooleanInAny(keys, container)
    }

    /**
     * Uses the same key-major order as firstStringInAny. A key present with a non-boolean value
     * falls through to the next key.
     */
    private fun firstBooleanInAny(
        keys: Array<out String>,
        vararg containers: JsonObject?
    ): Boolean? {
        return keys.asSequence().mapNotNull { key ->
            containers.asSequence()
                .mapNotNull { it?.get(key)?.optBoolean }
                .firstOrNull()
        }.firstOrNull()
    }

    /**
     * Accepts JSON numbers or whole-number strings. A string "12.5" fails toLongOrNull and falls
     * through.
     */
    private fun firstLong(container: JsonObject, vararg keys: String): Long? {
        return keys.asSequence().mapNotNull { key ->
            container.get(key)?.let { element ->
                element.optLong ?: element.optString?.toLongOrNull()
            }
        }.firstOrNull()
    }

    /**
     * For each key, a number is tried before a string. A key whose value parses neither way falls
     * through to the next key, so a garbled date still lets timestamp supply the value.
     */
    private fun parseEpochSeconds(rawMessage: JsonObject): Long? {
        val keys = listOf(
            "date",
            "timestamp",
            "created_at",
            "createdAt",
            "sent_at",
            "sentAt",
            "received_at",
            "receivedAt",
        )
        keys.forEach { key ->
            val element = rawMessage.get(key) ?: return@forEach
            val numeric = element.optLong
            if (numeric != null) {
                return normalizeEpochSeconds(numeric)
            }
            val raw = element.optString?.trim()
            if (!raw.isNullOrBlank()) {
                parseStringEpochSeconds(raw)?.let { return it }
            }
        }
        return null
    }

    /**
     * Numeric strings get the same millisecond detection as numbers. Anything else is parsed as an
     * ISO-8601 date with Joda, and parse failures become null.
     */
    private fun parseStringEpochSeconds(value: String): Long? {
        val numeric = value.trim().toLongOrNull()
        if (numeric != null) return normalizeEpochSeconds(numeric)

        return runCatching {
            DateTime.parse(value.trim()).millis / 1000L
        }.getOrNull()
    }

    // Values this large are taken as milliseconds and converted to seconds
    private fun normalizeEpochSeconds(value: Long): Long {
        // For example, 1_700_000_000_000 becomes 1_700_000_000, while 1_700_000_000 is kept as is.
        // The integer division truncates any leftover milliseconds.
        return if (value > 10_000_000_000L) value / 1000L else value
    }

    /**
     * Values with at least three digits compare by their digits alone. Shorter ones use identity
     * normalization, so "ext 12" becomes "ext-12".
     */
    private fun normalizeComparableAddress(value: String): String {
        val raw = value.trim()
        val digitsOnly = raw.filter(Char::isDigit)
        return if (digitsOnly.length >= 3) digitsOnly else normalizeComparableIdentity(raw)
    }

    /**
     * A blank input gives the empty string. "+1 555" keeps only digits, giving "1555". "Front
     * Desk!" becomes "front-desk": it is lowercased with the Root locale, spaces become hyphens,
     * and characters outside the allowed set are removed.
     */
    private fun normalizeComparableIdentity(value: String): String {
        return value.trim()
            .takeIf(String::isNotBlank)
            ?.let { raw ->
                val digitsOnly = raw.filter(Char::isDigit)
                if (digitsOnly.length >= 3) digitsOnly else raw.lowercase(Locale.ROOT)
                    .replace(" ", "-")
                    .replace(Regex("[^a-z0-9@+._:-]"), "")
            }
            .orEmpty()
    }

    /**
     * Carries one local thread candidate. secondsDelta is used only to rank matches.
     */
    private data class LocalOutboundThreadMatch(
        val threadId: Long,
        val phoneNumber: String,
        val title: String,
        val remoteParticipants: List<PbxNormalizedParticipant>,
        val secondsDelta: Int,
    )

    companion object {
        /**
         * Used for both the connect and read timeouts, so a single attempt can wait 15 seconds on
         * each.
         */
        private const val NETWORK_TIMEOUT_MS = 15_000
        /**
         * 900 seconds, applied on both sides of the candidate's timestamp.
         */
        private const val OUTBOUND_LOCAL_RECONCILE_WINDOW_SECONDS = 15 * 60
    }
}

/**
 * Explicit sender ids are trimmed, emptied entries dropped and duplicates removed. For example ["
 * a", "a ", ""] becomes ["a"].
 */
internal fun PbxInboxSyncRequest.withDefaultSenderIds(
    defaultSenderIds: List<String>,
): PbxInboxSyncRequest {
    val normalizedSenderIds = senderIds
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
    if (normalizedSenderIds.isNotEmpty()) {
        return copy(senderIds = normalizedSenderIds)
    }

    val normalizedDefaults = defaultSenderIds
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
    // When both lists are empty after normalization, the request comes back unchanged. Any blank
    // ids it held are later skipped by buildRequestUrl.
    if (normalizedDefaults.isEmpty()) {
        return this
    }

    return copy(senderIds = normalizedDefaults)
}
