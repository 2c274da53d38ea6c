/*
 * Writes a normalized PBX inbox sync batch into the local message and conversation stores, then
 * updates sender settings in config, refreshes, notifies and saves proof counts. persistBatch
 * drives the flow: it maps candidates to Message and Conversation models through toMessage and
 * toConversation, which build participants and titles. It then writes the messages and merges each
 * conversation with its stored read state before touching config. Notifications only come from
 * messages whose insertOrIgnore did not return -1, and only when the request carries a since
 * timestamp.
 */
package org.priroto.messages.pbx

import android.content.Context
import android.provider.Telephony
import org.priroto.commons.extensions.trimToComparableNumber
import org.priroto.commons.models.PhoneNumber
import org.priroto.commons.models.SimpleContact
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.getNameAndPhotoFromPhoneNumber
import org.priroto.messages.extensions.getNotificationBitmap
import org.priroto.messages.extensions.insertOrUpdateConversation
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.extensions.showReceivedMessageNotification
import org.priroto.messages.helpers.mergeAllowedPbxSenders
import org.priroto.messages.helpers.normalizeAllowedPbxSender
import org.priroto.messages.helpers.refreshConversations
import org.priroto.messages.helpers.refreshMessages
import org.priroto.messages.models.Conversation
import org.priroto.messages.models.Message

/**
 * Returns true only when the request has sinceEpochSeconds; a request without it yields false, and
 * notifyFreshInboundMessages then shows nothing for the batch.
 */
fun shouldEmitPbxSyncNotifications(request: PbxInboxSyncRequest): Boolean {
    return request.sinceEpochSeconds != null
}

fun collectPersistablePbxThreadSenders(
    conversations: Collection<PbxNormalizedConversationCandidate>,
): List<Pair<Long, String>> {
    // Keeps a (threadId, sender) pair only when the sender normalizes to a non-blank value and
    // threadId is positive, so a candidate with threadId 0 is dropped; output order follows the
    // input.
    return conversations.mapNotNull { conversation ->
        normalizeAllowedPbxSender(conversation.localSenderAddress)
            .takeIf { it.isNotBlank() }
            ?.takeIf { conversation.threadId > 0L }
            ?.let { sanitizedSender -> conversation.threadId to sanitizedSender }
    }
}

fun collectRegisterablePbxSenders(
    batch: PbxNormalizedInboxSyncBatch,
): List<String> {
    // Feeds the sender addresses of every message and then every conversation in the batch,
    // starting from an empty existing list; any deduplication is up to mergeAllowedPbxSenders.
    return mergeAllowedPbxSenders(
        emptyList(),
        batch.messages.map { it.localSender.address } +
            batch.conversations.map { it.localSenderAddress },
        "",
    )
}

class PbxInboxSyncPersistenceAdapter(
    private val context: Context,
) {
    fun persistBatch(batch: PbxNormalizedInboxSyncBatch): Pair<Int, Int> {
        // An empty batch still resets both proof counters to zero so they describe this run, and
        // it skips all writes, refreshes and notifications.
        if (batch.messages.isEmpty() && batch.conversations.isEmpty()) {
            context.config.pbxInboxSyncLastProofMessageCount = 0
            context.config.pbxInboxSyncLastProofConversationCount = 0
            return 0 to 0
        }

        val messages = batch.messages.map(::toMessage)
        val conversations = batch.conversations.map(::toConversation)
        // Runs before insertMessages, so the -1 result marks rows already present before this
        // batch; only the remaining messages can raise notifications.
        val insertedMessages = messages.filter { context.messagesDB.insertOrIgnore(it) != -1L }

        var persistedInboxMessages = 0

        if (messages.isNotEmpty()) {
            // Writes every mapped message, including those already stored, and
            // persistedInboxMessages counts all of them, not just the newly inserted ones.
            context.messagesDB.insertMessages(*messages.toTypedArray())
            persistedInboxMessages = messages.size
        }

        conversations.forEach { conversation ->
            val existingConversation = context.conversationsDB.getConversationWithThreadId(conversation.threadId)
            context.insertOrUpdateConversation(
                preserveLocalConversationReadState(conversation, existingConversation),
                existingConversation,
            )
        }

        // Maps each conversation to a (threadId, sender) route using the config normalization;
        // blank senders and non-positive thread ids hit return@mapNotNull null and are left out.
        val senderRoutes = batch.conversations.mapNotNull { candidate ->
            val normalizedSender = context.config.normalizeConfiguredPbxSender(candidate.localSenderAddress)
                .ifBlank { null }
                ?.takeIf { candidate.threadId > 0L }
                ?: return@mapNotNull null

            candidate.threadId to normalizedSender
        }

        senderRoutes.forEach { (threadId, senderAddress) ->
            context.config.savePbxSenderForThread(threadId, senderAddress)
        }

        // The refresh is skipped when nothing was written.
        if (persistedInboxMessages > 0 || conversations.isNotEmpty()) {
            refreshMessages()
            refreshConversations()
        }

        // Runs after the writes and refreshes, using the list captured by the insertOrIgnore pass.
        notifyFreshInboundMessages(
            request = batch.request,
            insertedMessages = insertedMessages,
        )

        // Passes the raw addresses and leaves any normalization to registerPbxSenders.
        context.config.registerPbxSenders(
            batch.messages.map { it.localSender.address } + batch.conversations.map { it.localSenderAddress },
        )
        context.config.pbxInboxSyncLastProofMessageCount = messages.size
        context.config.pbxInboxSyncLastProofConversationCount = conversations.size

        // The pair is (conversations, messages), the reverse of the order in which the proof
        // counters are set above.
        return conversations.size to persistedInboxMessages
    }

    private fun toMessage(candidate: PbxNormalizedMessageCandidate): Message {
        val contact = context.getNameAndPhotoFromPhoneNumber(candidate.senderAddress)
        // A blank sender address falls back to the resolved thread's phone number.
        val normalizedSenderAddress = candidate.senderAddress.trim().ifBlank { candidate.resolvedThread.phoneNumber }
        // The address wins whenever it is non-blank; senderDisplayName and then the contact name
        // are used only when both the sender and the thread number are blank.
        val senderDisplayName = normalizedSenderAddress
            .ifBlank { candidate.senderDisplayName }
            .ifBlank { contact.name }

        // Looked up so that a message already read locally stays read even when the candidate
        // reports it unread.
        val existingMessage = context.messagesDB.getMessage(candidate.syntheticMessageId)

        // read is true if either the candidate or the stored copy is read; isMMS follows the
        // attachment list while attachment itself stays null.
        return Message(
            id = candidate.syntheticMessageId,
            body = candidate.body,
            type = candidate.type,
            status = candidate.status,
            participants = buildParticipants(candidate),
            date = candidate.dateEpochSeconds,
            read = candidate.read || existingMessage?.read == true,
            threadId = candidate.threadId,
            isMMS = candidate.attachments.isNotEmpty(),
            attachment = null,
            senderPhoneNumber = candidate.senderAddress,
            senderName = senderDisplayName,
            senderPhotoUri = contact.photoUri ?: "",
            subscriptionId = -1,
            isScheduled = false,
        )
    }

    private fun preserveLocalConversationReadState(
        incoming: Conversation,
        existing: Conversation?,
    ): Conversation {
        // If the count query throws, it is treated as zero local unread messages.
        val localUnreadCount = runCatching {
            context.messagesDB.getUnreadThreadMessageCount(
                threadId = incoming.threadId,
                type = Telephony.Sms.MESSAGE_TYPE_INBOX,
            )
        }.getOrDefault(0)

        return when {
            // Local unread messages win; for example incoming unreadCount 1 with 3 local unread
            // inbox messages gives read false and unreadCount 3.
            localUnreadCount > 0 -> incoming.copy(
                read = false,
                unreadCount = maxOf(incoming.unreadCount, localUnreadCount),
            )
            // Keep a conversation that was already read locally marked as read.
            existing?.read == true -> incoming.copy(read = true, unreadCount = 0)
            else -> incoming
        }
    }

    private fun toConversation(candidate: PbxNormalizedConversationCandidate): Conversation {
        // A blank phone number falls back to inboxKey for both the contact lookup and the stored
        // phoneNumber.
        val phoneNumber = candidate.phoneNumber.ifBlank { candidate.inboxKey }
        val contact = context.getNameAndPhotoFromPhoneNumber(phoneNumber)

        return Conversation(
            threadId = candidate.threadId,
            snippet = candidate.snippet.ifBlank { FALLBACK_SNIPPET },
            date = candidate.lastActivityEpochSeconds,
            read = candidate.read,
            title = buildThreadTitle(candidate),
            photoUri = contact.photoUri ?: "",
            isGroupConversation = candidate.isGroupConversation,
            phoneNumber = phoneNumber,
            isScheduled = false,
            usesCustomTitle = false,
            isArchived = false,
            unreadCount = candidate.unreadCount,
        )
    }

    /**
     * Dedupes participants in first-seen order, keyed "phone:" plus a comparable number or, for
     * address-less entries, "name:" plus the lowercased name; entries with neither are skipped.
     */
    private fun buildParticipants(candidate: PbxNormalizedMessageCandidate): ArrayList<SimpleContact> {
        val participantsByKey = linkedMapOf<String, SimpleContact>()

        candidate.remoteParticipants.forEach { participant ->
            val normalizedAddress = participant.address.trim()
            val displayName = participant.displayName.trim()

            // For example two address-less participants named "Desk" and "DESK" both get
            // "name:desk", so the second is skipped.
            val key = normalizedAddress.toComparableKey().takeIf { normalizedAddress.isNotBlank() }
                ?.let { "phone:$it" }
                ?: displayName.lowercase().takeIf { normalizedAddress.isBlank() && displayName.isNotBlank() }?.let { "name:$it" }

            if (key == null || participantsByKey.containsKey(key)) {
                return@forEach
            }

            // Addressed participants are named by their address even when a display name exists;
            // the contact lookup only supplies the photo.
            val enriched = if (normalizedAddress.isNotBlank()) {
                val contact = context.getNameAndPhotoFromPhoneNumber(normalizedAddress)

                SimpleContact(
                    rawId = 0,
                    contactId = 0,
                    name = normalizedAddress,
                    photoUri = contact.photoUri ?: "",
                    phoneNumbers = arrayListOf(PhoneNumber(normalizedAddress, 0, "", normalizedAddress)),
                    birthdays = arrayListOf(),
                    anniversaries = arrayListOf(),
                )
            } else {
                SimpleContact(
                    rawId = 0,
                    contactId = 0,
                    name = displayName.ifBlank { normalizedAddress },
                    photoUri = "",
                    phoneNumbers = arrayListOf(),
                    birthdays = arrayListOf(),
                    anniversaries = arrayListOf(),
                )
            }

            participantsByKey.putIfAbsent(key, enriched)
        }

        // The sender goes after the remote participants with the same key scheme, so a sender
        // already listed as a remote participant is not added twice.
        val senderAddress = candidate.senderAddress.trim().ifBlank { candidate.resolvedThread.phoneNumber }
        if (senderAddress.isNotBlank()) {
            val key = senderAddress.toComparableKey()
            if (!participantsByKey.containsKey("phone:$key")) {
                participantsByKey.putIfAbsent(
                    "phone:$key",
                    SimpleContact(
                        rawId = 0,
                        contactId = 0,
                        name = senderAddress,
                        photoUri = context.getNameAndPhotoFromPhoneNumber(senderAddress).photoUri ?: "",
                        phoneNumbers = arrayListOf(PhoneNumber(senderAddress, 0, "", senderAddress)),
                        birthdays = arrayListOf(),
                        anniversaries = arrayListOf(),
                    ),
                )
            }
        }

        return ArrayList(participantsByKey.values)
    }

    /**
     * Replaces blank, generic, local-identity or long digit-only titles with the remote phone
     * number, then may append the local sender; e.g. title "Default", phone "+15550100", sender
     * "+15550199" gives "+15550100 · via +15550199".
     */
    private fun buildThreadTitle(candidate: PbxNormalizedConversationCandidate): String {
        val trimmedTitle = candidate.title.trim()
        val normalizedTitle = trimmedTitle.lowercase()
        val genericTitles = setOf(
            "default",
            "user",
            "unknown",
            "conversation",
            "pbx conversation",
        )
        // Titles matching the inbox label or local sender fields name the local side, so the
        // remote number is shown instead.
        val localIdentityTitles = setOf(
            candidate.inboxLabel.trim().lowercase(),
            candidate.localSenderLabel.trim().lowercase(),
            candidate.localSenderAddress.trim().lowercase(),
            candidate.phoneNumber.trim().lowercase() + candidate.phoneNumber.trim().lowercase(),
        )
        // For example "+123456789012345" is 16 characters of digits and '+', so it is replaced; a
        // 15-character string is kept.
        val looksLikeSyntheticGuid = trimmedTitle.length > 15 && trimmedTitle.all { it.isDigit() || it == '+' }
        // If the chosen value is blank, the chain tries the local sender address, inbox label and
        // sender label before FALLBACK_THREAD_TITLE.
        val baseTitle = (
            when {
                trimmedTitle.isBlank() -> candidate.phoneNumber
                normalizedTitle in genericTitles -> candidate.phoneNumber
                normalizedTitle in localIdentityTitles -> candidate.phoneNumber
                looksLikeSyntheticGuid -> candidate.phoneNumber
                else -> trimmedTitle
            }
            )
            .ifBlank { candidate.phoneNumber }
            .ifBlank { candidate.localSenderAddress }
            .ifBlank { candidate.inboxLabel }
            .ifBlank { candidate.localSenderLabel }
            .ifBlank { FALLBACK_THREAD_TITLE }

        val senderIdentity = candidate.localSenderAddress.trim()
            .ifBlank { candidate.inboxLabel.trim() }
            .ifBlank { candidate.localSenderLabel.trim() }
        // The suffix is skipped when the sender identity equals the remote number after trimming
        // and lowercasing.
        val shouldAppendSenderIdentity = senderIdentity.isNotBlank() &&
            senderIdentity.lowercase() != candidate.phoneNumber.trim().lowercase()

        return if (shouldAppendSenderIdentity) {
            "$baseTitle · via $senderIdentity"
        } else {
            baseTitle
        }
    }

    private fun String.toComparableKey(): String {
        val trimmed = trim()
        // Digit-only strings are kept unchanged; any other string goes through
        // trimToComparableNumber.
        return if (trimmed.all { it.isDigit() }) trimmed else trimmed.trimToComparableNumber()
    }

    private fun notifyFreshInboundMessages(
        request: PbxInboxSyncRequest,
        insertedMessages: List<Message>,
    ) {
        // Full syncs and batches with no newly inserted rows produce no notifications.
        if (!shouldEmitPbxSyncNotifications(request) || insertedMessages.isEmpty()) {
            return
        }

        // Keeps received, unread messages, picks the latest per thread by date and then id, and
        // shows threads oldest first; e.g. two messages at date 100 with ids 5 and 9 notify id 9.
        insertedMessages
            .asSequence()
            .filter { it.isReceivedMessage() }
            .filter { !it.read }
            .groupBy { it.threadId }
            .mapNotNull { (_, messages) ->
                messages.maxWithOrNull(compareBy<Message> { it.date }.thenBy { it.id })
            }
            .sortedWith(compareBy<Message> { it.date }.thenBy { it.id })
            .forEach { message ->
                val senderPhotoBitmap = context.getNotificationBitmap(message.senderPhotoUri)
                context.showReceivedMessageNotification(
                    messageId = message.id,
                    address = message.senderPhoneNumber,
                    sender = message.senderName,
                    body = message.body,
                    threadId = message.threadId,
                    bitmap = senderPhotoBitmap,
                )
            }
    }

    companion object {
        /**
         * Used only when every title source above is blank.
         */
        private const val FALLBACK_THREAD_TITLE = "PBX conversation"
        private const val FALLBACK_SNIPPET = ""
    }
}
