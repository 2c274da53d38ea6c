/*
 * Tests the keyword filter applied to incoming message bodies and the keyword export. The filter
 * reads blockedKeywords from config, so the first check runs with none set and nothing is
 * filtered. The export reports exactly one result per call through its callback, which the final
 * list of three results confirms.
 */
package org.priroto.messages.helpers

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.commons.helpers.ExportResult
import org.priroto.messages.extensions.config
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlockedKeywordsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun blockedKeywordsFilterCaseInsensitiveSubstrings() {
        val bodies = listOf("You are a WINNER", "claim your free gift now", "Lunch at noon?")
        assertEquals(listOf(false, false, false), bodies.map { ReceiverUtils.isMessageFilteredOut(app, it) })
        // "win" matches inside "WINNER" and "Free Gift" matches lowercase "free gift", so matching
        // is a case-insensitive substring search.
        app.config.blockedKeywords = setOf("win", "Free Gift")
        assertEquals(listOf(true, true, false), bodies.map { ReceiverUtils.isMessageFilteredOut(app, it) })
    }

    @Test
    fun exportWritesCommaJoinedKeywordsAndReportsFailures() {
        val results = mutableListOf<ExportResult>()
        val out = ByteArrayOutputStream()
        BlockedKeywordsExporter.exportBlockedKeywords(arrayListOf("win", "free gift", "loan"), out) { results += it }
        assertEquals("win,free gift,loan", out.toString())
        // A null stream produces EXPORT_FAIL through the callback instead of an exception.
        BlockedKeywordsExporter.exportBlockedKeywords(arrayListOf("win"), null) { results += it }
        val broken = object : OutputStream() {
            // Every write throws, so the exporter has to turn the IOException into EXPORT_FAIL
            // rather than let it escape.
            override fun write(b: Int) = throw IOException("disk full")
        }
        BlockedKeywordsExporter.exportBlockedKeywords(arrayListOf("win"), broken) { results += it }
        assertEquals(listOf(ExportResult.EXPORT_OK, ExportResult.EXPORT_FAIL, ExportResult.EXPORT_FAIL), results)
    }
}
