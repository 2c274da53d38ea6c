package org.priroto.messages.activities

import org.priroto.messages.models.Conversation

private const val PBX_FOREGROUND_SYNC_THROTTLE_MS = 15_000L

fun projectPbxConversationList(
    conversations: List<Conversation>,
    pinnedThreadIds: Set<String>,
    selectedInboxSender: String,
    resolveSender: (Conversation) -> String
): ArrayList<Conversation> {
    val selectedSenderKey = toComparablePbxSenderKey(selectedInboxSender)
    // A blank selection keeps every conversation. Sort order puts blank senders last, then groups
    // by sender key, then pinned threads first, then newest date, then higher thread id.
    return conversations
        .asSequence()
        .map { conversation ->
            ProjectedPbxConversation(
                conversation = conversation,
                sender = resolveSender(conversation).trim()
            )
        }
        .filter { projected ->
            selectedSenderKey.isBlank() || (projected.sender.isNotBlank() && toComparablePbxSenderKey(projected.sender) == selectedSenderKey)
        }
        .sortedWith(
            compareBy<ProjectedPbxConversation> { if (it.sender.isBlank()) 1 else 0 }
                .thenBy { toComparablePbxSenderKey(it.sender) }
                .thenBy { it.sender.lowercase() }
                .thenBy { !pinnedThreadIds.contains(it.conversation.threadId.toString()) }
                .thenByDescending { it.conversation.date }
                .thenByDescending { it.conversation.threadId }
        )
        .mapTo(ArrayList()) { it.conversation }
}

fun extractPbxSenderFromConversationTitle(title: String): String {
    val marker = " · via "
    // Returns empty when the marker is absent. If the marker repeats, the text after the last one
    // is used.
    return title.substringAfterLast(marker, missingDelimiterValue = "").trim()
}

fun toComparablePbxSenderKey(value: String): String {
    val normalized = value.trim()
    val digitsOnly = normalized.filter(Char::isDigit)
    // Values with three or more digits compare by their digits alone, so "+1 555-0100" becomes
    // "15550100". Shorter values compare as lowercase text.
    return if (digitsOnly.length >= 3) {
        digitsOnly
    } else {
        normalized.lowercase()
    }
}
