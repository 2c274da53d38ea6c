package org.priroto.messages.helpers

/**
 * Detects and removes SMS reaction messages (tapbacks) so they don't show as regular messages.
 *
 * Reactions arrive as regular SMS with body text like:
 *   - 'Liked "Hello, how are you?"'
 *   - 'Loved an image'
 *   - 'Removed a heart from "Hello, how are you?"'
 *
 * This helper filters them out of the message list and maps them
 * back to the original message for display as emoji badges.
 */
object ReactionHelper {

    /** All recognised SMS tapback prefixes and their Unicode emoji equivalents */
    val REACTION_EMOJI = mapOf(
        "Liked" to "👍",
        "Loved" to "❤️",
        "Disliked" to "👎",
        "Laughed at" to "😂",
        "Emphasized" to "‼️",
        "Questioned" to "❓"
    )

    // Matches: 'Liked "some text"' or "Liked "some text""  or Liked “some text”
    private val REACTION_RE = Regex(
        """^(Liked|Loved|Disliked|Laughed at|Emphasized|Questioned)\s+[\u201c"](.*?)[\u201d"]$""",
        RegexOption.DOT_MATCHES_ALL
    )

    // Matches: Liked an image  /  Loved an image …  (case-insensitive)
    private val REACTION_IMAGE_RE = Regex(
        """^(Liked|Loved|Disliked|Laughed at|Emphasized|Questioned)\s+an image$""",
        RegexOption.IGNORE_CASE
    )

    // Matches: Removed a heart from "…"  /  Removed an emoji from "…"
    private val REACTION_REMOVE_RE = Regex(
        """^Removed (?:a |an )\w+(?: from)?\s+[\u201c"](.*?)[\u201d"]$""",
        RegexOption.DOT_MATCHES_ALL
    )

    // Matches: Removed a reaction from an image
    private val REACTION_REMOVE_IMAGE_RE = Regex(
        """^Removed (?:a |an )\w+(?: from)?\s+an image$""",
        RegexOption.IGNORE_CASE
    )

    // Placeholder used as quotedText for image tapbacks (unlikely real message body)
    private const val IMAGE_MARKER = "\u0000__IMAGE__"

    /**
     * For image tapbacks, quotedText holds IMAGE_MARKER rather than text.
     */
    data class ParsedReaction(
        val emoji: String,
        val quotedText: String,
    )

    fun parseReaction(body: String): ParsedReaction? {
        /**
         * Because of the anchors, the quote runs from the first opening quote to the final closing
         * one: 'Liked "a "b" c"' gives 'a "b" c'.
         */
        val m = REACTION_RE.matchEntire(body)
        if (m != null) {
            val emoji = REACTION_EMOJI[m.groupValues[1]] ?: return null
            return ParsedReaction(emoji, m.groupValues[2])
        }
        val imageMatch = REACTION_IMAGE_RE.matchEntire(body)
        if (imageMatch != null) {
            // The image regex ignores case, so its verb, e.g. "liked", is looked up ignoring case too.
            val emoji = REACTION_EMOJI.entries.firstOrNull { it.key.equals(imageMatch.groupValues[1], ignoreCase = true) }?.value ?: return null
            return ParsedReaction(emoji, IMAGE_MARKER)
        }
        return null
    }

    fun isReactionRemoval(body: String): Boolean =
        REACTION_REMOVE_RE.matchEntire(body) != null ||
        REACTION_REMOVE_IMAGE_RE.matchEntire(body) != null

    fun isReactionMessage(body: String): Boolean =
        parseReaction(body) != null || isReactionRemoval(body)

    /**
     * Separate reactions from real messages.
     *
     * Returns a pair of:
     *   - filtered messages list (real messages only)
     *   - map of messageId → list of (emoji, reactorDisplayName)
     */
    fun processReactions(
        messages: List<org.priroto.messages.models.Message>,
    ): Pair<List<org.priroto.messages.models.Message>, Map<Long, List<Pair<String, String>>>> {
        val realMessages = mutableListOf<org.priroto.messages.models.Message>()
        val reactionMessages = mutableListOf<Pair<org.priroto.messages.models.Message, ParsedReaction>>()

        for (msg in messages) {
            when {
                // Removals are dropped without undoing earlier reactions, so a removed reaction
                // still shows if its original arrived.
                isReactionRemoval(msg.body) -> { /* skip — toggled reactions are not displayed */ }
                parseReaction(msg.body) != null -> reactionMessages.add(msg to parseReaction(msg.body)!!)
                else -> realMessages.add(msg)
            }
        }

        // Map reactions to the message they reacted to by matching the quoted text
        // against real messages that came BEFORE the reaction message.
        val reactionsMap = mutableMapOf<Long, MutableList<Pair<String, String>>>()
        for ((reactionMsg, parsed) in reactionMessages) {
            // Resolve reactor name from the reaction message itself
            val reactor = reactionMsg.senderName.ifEmpty { reactionMsg.senderPhoneNumber.ifEmpty { "?" } }

            // Find the best target: the most recent real message whose body matches
            // quotedText and whose date is <= the reaction's date.
            val reactionDate = reactionMsg.date
            // Candidates must not be newer than the reaction and either match exactly, start with
            // the quote (e.g. a quote truncated by the sender's phone), or be a non-empty prefix
            // of the quote. The non-empty check stops an empty body, which prefixes every string,
            // from matching everything. Of several matches, the latest date wins.
            var target = realMessages.filter { real ->
                real.date <= reactionDate && (
                    real.body == parsed.quotedText ||
                        real.body.startsWith(parsed.quotedText) ||
                        (real.body.isNotEmpty() && parsed.quotedText.startsWith(real.body))
                    )
            }.maxByOrNull { it.date }

            // For image reactions without a text match, fall back to the last
            // message in the list with attachments that is not newer than the reaction.
            if (target == null && parsed.quotedText == IMAGE_MARKER) {
                // This picks the last match in list order, not the latest date.
                target = realMessages.lastOrNull { real ->
                    real.date <= reactionDate && real.attachment?.attachments?.isNotEmpty() == true
                }
            }

            if (target != null) {
                val list = reactionsMap.getOrPut(target.id) { mutableListOf() }
                val entry = parsed.emoji to reactor
                // The same emoji from the same reactor is stored once per message, so repeated
                // copies of a tapback count once.
                if (entry !in list) {
                    list.add(entry)
                }
            }
        }

        return realMessages to reactionsMap
    }
}
