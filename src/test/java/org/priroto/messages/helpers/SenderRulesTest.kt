/*
 * Tests how PBX sender ids are normalized and merged. Locked rules accept only allowed senders and
 * map anything else to an empty string; unlocked rules accept any number or text. Merges drop
 * blanks and duplicates. The second test checks which senders a fetched sync batch would register
 * and which per-thread senders it would persist, using a real fetch from the stub.
 */
package org.priroto.messages.helpers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.TestSupport.startStub
import org.priroto.messages.TestSupport.useStub
import org.priroto.messages.extensions.config
import org.priroto.messages.messaging.requestedThreadIdForPbxPersistRow
import org.priroto.messages.pbx.PbxInboxSyncService
import org.priroto.messages.pbx.collectPersistablePbxThreadSenders
import org.priroto.messages.pbx.collectRegisterablePbxSenders
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SenderRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun lockedAndUnlockedSenderRulesNormalizeAndMerge() {
        assertEquals(PBX_LOCKED_ACTIVE_SENDERS, lockedPbxSyncSenderIds())
        // Allowed numbers come back plus-prefixed whatever their formatting, and a number outside
        // the locked list becomes empty.
        assertEquals(listOf("+15555550102", "+15555550101", ""), listOf("1-555-555-0102", " 15555550101 ", "+15551234567").map(::normalizeAllowedPbxSender))
        assertEquals(
            listOf("+15555550101", "12345", "shop", "+442079460958", ""),
            listOf("555-555-0101", "12345", " shop ", "+44 20 7946 0958", " ").map(::normalizeUnlockedPbxSender),
        )
        // The result lists the first list's sender, then the second list's, then the third
        // argument. The disallowed number, the blank and the repeat of the first sender are
        // dropped.
        assertEquals(
            listOf("+15555550103", "+15555550101", "+15555550102"),
            mergeAllowedPbxSenders(listOf("1 555 555 0103"), listOf("+15555550101", "+15550000000", " ", "15555550103"), "1-555-555-0102"),
        )
        // "12345" and "+12345" count as one entry, and "AB" duplicates "ab".
        assertEquals(listOf("+12345", "ab"), mergeUnlockedPbxSenders(listOf("12345"), listOf("+12345", "ab", " "), "AB"))
        // Identity normalization keeps a leading plus, drops formatting and adds no country code.
        assertEquals(listOf("a1", "+1555010", "5550101", ""), listOf(" a1 ", "+1 (555) 010", "555-0101", " ").map(::normalizePbxSenderIdentity))
        assertEquals(listOf("ab", "1555"), listOf("AB", "+1 555").map(::toComparablePbxSenderKey))

        // Registering drops the disallowed number and collapses repeats, and the transport sender
        // appears in the list even though it was never registered.
        app.config.pbxTransportSender = "1-555-555-0103"
        app.config.registerPbxSenders(listOf("+15555550101", "+15559998888"))
        app.config.registerPbxSenders(listOf("1 555 555 0102", "15555550101"))
        assertEquals(listOf("+15555550101", "+15555550103", "+15555550102"), app.config.pbxAvailableSendersList)
        assertEquals(app.config.pbxAvailableSendersList, app.config.pbxAvailableSenders.toList())
        // Configured-sender normalization formats an allowed number and blanks a disallowed one.
        assertEquals(listOf("+15555550102", ""), listOf("+1 (555) 555-0102", "+15559998888").map(app.config::normalizeConfiguredPbxSender))
    }

    @Test
    fun persistRowThreadIdAndTheSendersCollectedFromASyncBatch() {
        // A null or non-positive id always gives null. A positive id is kept unless the count is
        // above 1 while the flag is false.
        assertEquals(
            listOf(null, null, null, 5L, 5L, 5L, null),
            listOf(null to (1 to false), 0L to (1 to true), -3L to (1 to true), 5L to (1 to false), 5L to (0 to false), 5L to (3 to true), 5L to (3 to false))
                .map { (id, row) -> requestedThreadIdForPbxPersistRow(id, row.first, row.second) },
        )

        val stub = startStub()
        try {
            app.useStub(stub)
            // fetchAndMap makes a real request to the stub using the config that useStub wrote.
            val batch = PbxInboxSyncService(app).fetchAndMap()
            assertEquals(listOf("+15555550101", "+15555550102"), collectRegisterablePbxSenders(batch))
            // Rows taken straight from the fetch contribute no per-thread senders.
            assertEquals(emptyList<Pair<Long, String>>(), collectPersistablePbxThreadSenders(batch.conversations))
            val row = batch.conversations.first()
            // Thread 7 has a formatted allowed sender, thread 8 a disallowed one, and thread 0
            // keeps the row's own sender.
            val others = listOf(row.copy(threadId = 7, localSenderAddress = "1-555-555-0103"), row.copy(threadId = 8, localSenderAddress = "+15559998888"), row.copy(threadId = 0))
            // Only thread 7 survives: 8's sender normalizes to empty, and 0 is not a positive
            // thread id.
            assertEquals(listOf(7L to "+15555550103"), collectPersistablePbxThreadSenders(others))
            // With no messages, the senders come from the conversations in row order, with thread
            // 8's disallowed sender skipped.
            assertEquals(listOf("+15555550103", row.localSenderAddress), collectRegisterablePbxSenders(batch.copy(messages = emptyList(), conversations = others)))
        } finally {
            stub.stop()
        }
    }
}
