/*
 * Tests how ReactionHelper recognizes tapback texts such as Liked "...", takes them out of the
 * message list and attaches them to the message they quote. The builder varies only id, body,
 * date, sender and an optional image attachment.
 */
package org.priroto.messages.helpers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.priroto.messages.helpers.ReactionHelper.ParsedReaction
import org.priroto.messages.models.Attachment
import org.priroto.messages.models.Message
import org.priroto.messages.models.MessageAttachment

class ReactionHelperTest {
    /**
     * A blank sender makes the reactor fall back to the address built here, which is how message
     * 11 appears as +155512300011 below.
     */
    private fun message(id: Long, body: String, date: Int, from: String = "", image: Boolean = false) = Message(
        id, body, 1, 0, arrayListOf(), date, true, 1, image,
        if (image) MessageAttachment(id, "", arrayListOf(Attachment(1, id, "content://m/1", "image/jpeg", 1, 1, "p.jpg"))) else null,
        "+1555123000$id", from, "", -1, false,
    )

    @Test
    fun tapbacksLeaveTheListAndLandOnTheEarlierMessageOncePerEmojiAndReactor() {
        val hello = message(1, "Hello, how are you?", 10)
        val photo = message(2, "", 20, image = true)
        val seeYou = message(3, "See you", 30)
        // Traced: message 4 is dated 25, before the message it quotes (dated 30), so it gets no
        // target and is simply dropped. Messages 5 and 8 are the same like from the same reactor
        // and count once. Message 6 uses curly quotes, and 7 lands on the image. Message 9 is a
        // removal and adds no entry. A shorter quote (10) and a longer quote (11) still find their
        // message.
        val (real, reactions) = ReactionHelper.processReactions(
            listOf(
                hello, photo,
                message(4, "Liked \"See you\"", 25, "Bob"),
                seeYou,
                message(5, "Liked \"Hello, how are you?\"", 40, "Bob"),
                message(6, "Loved \u201cSee you\u201d", 41, "Bob"),
                message(7, "Loved an image", 42, "Ann"),
                message(8, "Liked \"Hello, how are you?\"", 43, "Bob"),
                message(9, "Removed a heart from \"See you\"", 44, "Bob"),
                message(10, "Laughed at \"Hello\"", 45, "Ann"),
                message(11, "Emphasized \"See you tomorrow at five\"", 46),
            ),
        )
        assertEquals(listOf(hello, photo, seeYou), real)
        assertEquals(
            mapOf(1L to listOf("👍" to "Bob", "😂" to "Ann"), 3L to listOf("❤️" to "Bob", "‼️" to "+155512300011"), 2L to listOf("❤️" to "Ann")),
            reactions,
        )
    }

    @Test
    fun parsingAndRemovalFormsTheCommentsName() {
        // The outermost quotes delimit the comment, so inner plain quotes stay part of it; curly
        // quotes and a newline inside the comment are accepted.
        assertEquals(ParsedReaction("❓", "a \"b\" c"), ReactionHelper.parseReaction("Questioned \"a \"b\" c\""))
        assertEquals(ParsedReaction("👎", "two\nlines"), ReactionHelper.parseReaction("Disliked \u201ctwo\nlines\u201d"))
        // The "an image" form ignores case, while the quoted form needs the verb capitalized and
        // the text quoted.
        assertEquals(listOf("👍", "👍"), listOf("Liked AN IMAGE", "liked an image").map { ReactionHelper.parseReaction(it)?.emoji })
        assertEquals(listOf(null, null), listOf("liked \"x\"", "Liked x").map(ReactionHelper::parseReaction))
        // A removal needs "a" or "an" before the reaction, so "the" is not recognized.
        assertEquals(
            listOf(true, true, true, true, false, false),
            listOf("Removed a heart from \"x\"", "Removed an emoji \u201cx\u201d", "Removed a like from an image", "removed A LIKE from AN IMAGE", "Removed the heart from \"x\"", "Liked \"x\"")
                .map(ReactionHelper::isReactionRemoval),
        )
    }
}
