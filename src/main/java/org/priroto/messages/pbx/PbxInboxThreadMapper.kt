/*
 * Turns an inbound PBX message into a deterministic thread identity and message ids. mapThread
 * normalizes the inbox, local sender, participants and thread hints into a pipe-delimited key,
 * hashes it to a negative Long and derives display fields. buildMessageSyntheticId extends that
 * key, so it needs mapThread's result for the same message. The class holds no state.
 */
package org.priroto.messages.pbx

import java.security.MessageDigest
import java.util.Locale

class PbxInboxThreadMapper {

    fun mapThread(message: PbxInboxMessageDto): PbxResolvedThread {
        val threadHints = message.threadHints
        // The first candidate that normalizes to non-blank wins, so a present address outranks the
        // id, mailbox hint and label.
        val inboxKey = normalizeIdentity(
            rawValues = arrayOf(message.inbox.address, message.inbox.id, threadHints.mailboxId, message.inbox.label),
            fallback = "default-inbox",
        )
        val localSenderKey = normalizeIdentity(
            rawValues = arrayOf(
                message.localSender.address,
                message.localSender.id,
                message.localSender.label,
            ),
            fallback = "default-sender",
        )
        // Each participant gives its normalized address, else its display-name token, and blanks
        // are dropped. distinct and sorted keep the key the same regardless of participant order
        // or repeats.
        val participantKeys = message.remoteParticipants.mapNotNull { participant ->
            participant.address.normalizeAddress().ifBlank { participant.displayName.normalizeToken() }.takeIf {
                it.isNotBlank()
            }
        }.distinct().sorted()
        val remoteConversationId = normalizeIdentity(
            rawValues = arrayOf(threadHints.remoteConversationId, threadHints.externalThreadId),
            fallback = "",
        )
        // Signature priority is participants, then remote id, then the message's external id, then
        // a constant. With no participants or hints, all messages with a blank external id share
        // the orphan-message thread.
        val participantSignature = if (participantKeys.isNotEmpty()) {
            participantKeys.joinToString(",")
        } else if (remoteConversationId.isNotBlank()) {
            remoteConversationId
        } else {
            normalizeIdentity(
                rawValues = arrayOf(message.externalMessageId),
                fallback = "orphan-message",
            )
        }

        // Example key: pbx|v1|inbox=15550100|sender=ext-42|participants=15550111,15550122. The
        // remote segment appears only when a hint exists, and any layout change changes every
        // thread id.
        val threadKey = buildString {
            append("pbx|v1")
            append("|inbox=").append(inboxKey)
            append("|sender=").append(localSenderKey)
            if (remoteConversationId.isNotBlank()) {
                append("|remote=").append(remoteConversationId)
            }
            append("|participants=").append(participantSignature)
        }

        return PbxResolvedThread(
            threadId = stableSyntheticId(threadKey),
            threadKey = threadKey,
            inboxKey = inboxKey,
            inboxLabel = message.inbox.displayLabel,
            localSenderKey = localSenderKey,
            localSenderAddress = message.localSender.address.trim(),
            localSenderLabel = message.localSender.displayLabel,
            participantKeys = participantKeys,
            title = message.remoteParticipants.mapNotNull { participant ->
                participant.address.trim().takeIf { it.isNotBlank() }
                    ?: participant.displayName.trim().takeIf { it.isNotBlank() }
            }.distinct().joinToString(", ").ifBlank {
                // When no participant address or name exists, the title falls back to the inbox
                // address, then the remote id, then a constant.
                message.inbox.address.trim().ifBlank { remoteConversationId }.ifBlank { "PBX conversation" }
            },
            phoneNumber = message.remoteParticipants.mapNotNull { participant ->
                participant.address.trim().takeIf { it.isNotBlank() }
            }.firstOrNull() ?: message.inbox.address,
            isGroupConversation = participantKeys.size > 1,
            remoteConversationId = remoteConversationId,
        )
    }

    /**
     * Embedding the thread key makes the same external id in two threads give different ids. Date
     * and direction separate messages whose external id is blank.
     */
    fun buildMessageSyntheticId(message: PbxInboxMessageDto, resolvedThread: PbxResolvedThread): Long {
        val messageKey = buildString {
            append("pbx-message|v1")
            append("|").append(resolvedThread.threadKey)
            append("|id=").append(normalizeIdentity(arrayOf(message.externalMessageId), ""))
            append("|date=").append(message.dateEpochSeconds)
            append("|direction=").append(message.direction.name)
        }
        return stableSyntheticId(messageKey)
    }

    /**
     * The sequence is lazy, so values after the first non-blank result are never normalized.
     */
    private fun normalizeIdentity(rawValues: Array<String>, fallback: String): String {
        return rawValues
            .asSequence()
            .map { value -> normalizeComparableIdentity(value) }
            .firstOrNull { value -> value.isNotBlank() }
            ?: fallback
    }

    // Values with at least three digits are compared by their digits only, others as normalized tokens.
    private fun normalizeComparableIdentity(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) {
            return ""
        }
        val numericOnly = trimmed.filter { it.isDigit() }
        // Example: "+1 555 0100" keeps "15550100", while "Ext 42" has only two digits and becomes
        // "ext-42".
        if (numericOnly.length >= 3) {
            return numericOnly
        }
        return trimmed.normalizeToken()
    }

    /**
     * Lowercases with a fixed locale, turns spaces into dashes and strips characters other than
     * letters, digits and @+._:-. For example, "Front Desk!" becomes "front-desk".
     */
    private fun String.normalizeToken(): String {
        return trim().lowercase(Locale.US)
            .replace(" ", "-")
            .replace(Regex("[^a-z0-9@+._:-]"), "")
    }

    private fun String.normalizeAddress(): String {
        val trimmed = trim()
        if (trimmed.isBlank()) {
            return ""
        }
        val numericOnly = trimmed.filter { it.isDigit() }
        if (numericOnly.length >= 3) {
            return numericOnly
        }
        return trimmed.normalizeToken()
    }

    // Negative ids derived from the first 8 bytes of the SHA-256 digest, so they never clash with real ones.
    private fun stableSyntheticId(seed: String): Long {
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
        // Folds the first 8 digest bytes big-endian into a Long. Masking with 0xFF stops sign
        // extension from overwriting earlier bytes.
        val numeric = digest.take(8).fold(0L) { acc, byte ->
            (acc shl 8) or (byte.toLong() and 0xFFL)
        }
        // Clearing the sign bit and raising zero to 1 before negating keeps every result within
        // -Long.MAX_VALUE..-1.
        val positive = numeric and Long.MAX_VALUE
        return -positive.coerceAtLeast(1L)
    }
}
