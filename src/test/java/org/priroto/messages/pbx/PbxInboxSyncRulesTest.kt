/*
 * Calls the pure sync decisions with literal inputs, then runs the wired parts end to end: a
 * runner with no persist callback, the periodic coordinator, PbxInboxSyncService over canned
 * envelopes, and a resync over changed local read state. CannedInbox serves fixed bodies for
 * shapes the shared stub never sends.
 */
package org.priroto.messages.pbx

import fi.iki.elonen.NanoHTTPD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.TestSupport
import org.priroto.messages.TestSupport.useStub
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.messagesDB
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules PBX inbox sync rests on: request seed, cursor, history drain, envelope, mapping, titles, read state. */
@RunWith(RobolectricTestRunner::class)
class PbxInboxSyncRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun seedResumesTheCursorRepairsTheHistoryOrOpensAWindowBeforeTheNewestCachedMessage() {
        // A saved cursor is trimmed and resumed, with history on.
        assertEquals(PbxSyncRequestSeed("c1", null, true), resolvePbxSyncRequestSeed(" c1 ", 9, 1000, 5, 0))
        // With the last two arguments at 2 and 0 the cursor is dropped and a history restart
        // seeded carrying 1; at 2 and 1 the cursor is resumed.
        assertEquals(PbxSyncRequestSeed("", null, true, 1), resolvePbxSyncRequestSeed("c1", 9, 1000, 2, 0))
        assertEquals(PbxSyncRequestSeed("c1", null, true), resolvePbxSyncRequestSeed("c1", 9, 1000, 2, 1))
        // With no cursor the window opens 300 seconds before the third argument: 1000 gives 700,
        // and 200 would give -100, held at 0. A zero second argument fetches history instead.
        assertEquals(PbxSyncRequestSeed("", 700, false), resolvePbxSyncRequestSeed("", 9, 1000))
        assertEquals(PbxSyncRequestSeed("", 0, false), resolvePbxSyncRequestSeed("", 9, 200))
        assertEquals(PbxSyncRequestSeed("", null, true), resolvePbxSyncRequestSeed("", 0, 1000))
    }

    @Test
    fun cursorIsStoredWhenItMovesAndClearedWhenTheResumedChainEnds() {
        // A moved cursor is trimmed and stored; one equal to the saved value writes nothing.
        assertEquals(PbxSyncCursorPersistence("c2", true), resolvePersistedSyncCursor("c1", "c1", " c2 "))
        assertEquals(PbxSyncCursorPersistence("c1", false), resolvePersistedSyncCursor("c1", "c0", "c1"))
        // A null next cursor after resuming the saved one ends the chain and clears it; an empty
        // one after another request cursor leaves the saved value.
        assertEquals(PbxSyncCursorPersistence("", true), resolvePersistedSyncCursor("c1", "c1", null))
        assertEquals(PbxSyncCursorPersistence("c1", false), resolvePersistedSyncCursor("c1", "c0", ""))
        // A blank request cursor resumes the saved chain, without its time window; an explicit one wins.
        assertEquals(
            PbxInboxSyncRequest("c1", null, 5, includeHistory = true),
            resolveEffectiveSyncRequest(PbxInboxSyncRequest(" ", 99, 5, includeHistory = false), " c1"),
        )
        assertEquals(PbxInboxSyncRequest("c7", 99, 5), resolveEffectiveSyncRequest(PbxInboxSyncRequest("c7", 99, 5), "c1"))
    }

    @Test
    fun historyDrainIsBoundedStopsOnARepeatedCursorAndTimeWindowsFetchOnePage() {
        // fetchBatch logs each cursor asked for and answers with the next entry of next;
        // storeCursor keeps the last write, and the drain is capped at three pages.
        fun run(request: PbxInboxSyncRequest, vararg next: String): Pair<List<String?>, String> {
            val asked = mutableListOf<String?>()
            var stored = ""
            executePbxInboxSyncRun(request, "", fetchBatch = {
                asked += it.cursor
                PbxNormalizedInboxSyncBatch(it, PbxInboxResponseEnvelope("", "", emptyList(), next[asked.size - 1]), emptyList(), emptyList())
            }, storeCursor = { stored = it }, maxHistoryPages = 3)
            return asked to stored
        }
        // Three pages, then the cap: c3 is stored and c4 is never asked for.
        assertEquals(listOf("", "c1", "c2") to "c3", run(PbxInboxSyncRequest(), "c1", "c2", "c3", "c4"))
        // The second page repeats c1, so the drain stops with c1 stored.
        assertEquals(listOf("", "c1") to "c1", run(PbxInboxSyncRequest(), "c1", "c1", "c2"))
        // A time window fetches one page but still stores its cursor.
        assertEquals(listOf("") to "c1", run(PbxInboxSyncRequest(sinceEpochSeconds = 5), "c1", "c2"))
    }

    @Test
    fun aRunWithoutAPersistCallbackHandsBackTheRowsOfEveryPage() {
        val stub = TestSupport.startStub()
        try {
            app.useStub(stub)
            // Ten stub rows in pages of three take four GETs, 3+3+3+1; the returned batch holds
            // all of them, so one persist gives ten rows in four conversations.
            val result = PbxInboxSyncRunner(app).runOnce(PbxInboxSyncRequest(limit = 3))
            assertEquals(4, stub.requests.count { it == "GET /messages/inbox" })
            assertTrue(result.requiresManualPersistence)
            PbxInboxSyncPersistenceAdapter(app).persistBatch(result.batch)
            assertEquals(10 to 4, app.messagesDB.getAll().size to app.conversationsDB.getNonArchived().size)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun repairStaysOpenWhenTheRunOnlyMovesTheCursor() {
        // A page with no rows that only hands out a new cursor.
        val inbox = CannedInbox("""{"messages": [], "next_cursor": "c9", "has_more": false}""", """{"messages": []}""")
        inbox.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        try {
            app.config.pbxTransportEndpoint = "http://127.0.0.1:${inbox.listeningPort}"
            app.config.pbxTransportToken = TestSupport.ALICE_TOKEN
            // Saved cursor and no cached conversations; the canned page moves the cursor to c9
            // with no rows.
            app.config.pbxInboxSyncCursor = "seq:8"
            val result = PbxInboxSyncCoordinator(app).runPeriodicSync()!!
            // Nothing was stored, so the repair generation stays 0 and a later run still repairs.
            assertEquals(true to 0, result.cursorUpdated to result.persistedMessages)
            assertEquals(0, app.config.pbxHistoryRepairGeneration)
        } finally {
            inbox.stop()
        }
    }

    /**
     * Each request takes the next body in order and logs its query string; the caller starts it.
     */
    private class CannedInbox(vararg bodies: String) : NanoHTTPD("127.0.0.1", 0) {
        private val bodies = ArrayDeque(bodies.toList())
        val queries = mutableListOf<String>()

        override fun serve(session: IHTTPSession): Response {
            queries += session.queryParameterString.orEmpty()
            return newFixedLengthResponse(Response.Status.OK, "application/json", bodies.removeFirst())
        }
    }

    @Test
    fun envelopeFallbacksMapParticipantsToStableThreadsAndTitledConversations() {
        // Rows nest in data.items with meta.nextCursor; the non-object item and a4, which names
        // only a local number, give no message.
        val inbox = CannedInbox(
            """{"data": {"items": ["not an object",
              {"message_id": "a1", "flow": "incoming", "text": "first", "timestamp": 1700000000000, "is_read": "true",
               "from": "+15557770002", "to": "+15555550101", "participants": ["+15557770003", "+15555550101"]},
              {"message_id": "a2", "flow": "received", "text": "second", "created_at": "2023-11-14T22:15:00Z",
               "customer": {"number": "+1 (555) 777-0003"}, "to": "+15555550101", "participants": [{"address": "+15557770002"}]},
              {"message_id": "a3", "flow": "incoming", "text": "third", "date": 1700000200,
               "customer": {"name": "Sales Team"}, "to": "+15555550102"},
              {"message_id": "a4", "flow": "incoming", "text": "nobody", "date": 1700000300, "to": "+15555550102"}],
             "meta": {"nextCursor": "c2"}}}""",
            """{"messages": [], "data": {"messages": [{"id": "b1", "from": "+15557770002", "to": "+15555550101"}]},
             "paging": {"next_cursor": "c3", "has_more": false}}""",
            "",
        ).apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
        try {
            app.config.apply {
                pbxTransportMode = PbxTransportMode.PBX
                pbxTransportEndpoint = "http://127.0.0.1:${inbox.listeningPort}"
                pbxTransportToken = "t"
            }
            val service = PbxInboxSyncService(app)
            val batch = service.fetchAndMap()
            assertEquals(3, inbox.queries.single().split('&').count { it.startsWith("sender_id=") })
            // There is no has_more field, yet a next cursor reports more pages.
            assertEquals("c2" to true, batch.nextCursor to batch.hasMore)
            val (a1, a2, a3) = batch.messages
            assertEquals(listOf("first", "second", "third"), batch.messages.map { it.body })
            // Millisecond timestamps become seconds; the ISO created_at parses to 100 seconds
            // after a1.
            assertEquals(listOf(1700000000, 1700000100), listOf(a1.dateEpochSeconds, a2.dateEpochSeconds))
            assertEquals(listOf(true, false), listOf(a1.read, a2.read))
            assertEquals(PbxInboxDirection.INBOUND, a2.direction)
            // a1 joins from and participants without its to number; a2 joins a formatted customer
            // number and an address object. Both give the same digit-only keys, so one thread.
            assertEquals(a1.threadId, a2.threadId)
            assertEquals(listOf("15557770002", "15557770003"), a1.resolvedThread.participantKeys)

            PbxInboxSyncPersistenceAdapter(app).persistBatch(batch)
            val (sales, group) = app.conversationsDB.getNonArchived()
            // A name-only customer titles the thread with the name and the local number it came
            // to.
            assertEquals("Sales Team · via +15555550102", sales.title)
            assertEquals(a3.threadId, sales.threadId)
            // a1 came in read and a2 unread, so the group counts one unread.
            assertEquals(listOf(true, 1, a1.threadId), listOf(group.isGroupConversation, group.unreadCount, group.threadId))

            // A root messages array wins even when empty, so data.messages is ignored; paging
            // gives cursor and has_more.
            val rootFirst = service.fetchAndMap()
            assertEquals(Triple(0, "c3", false), Triple(rootFirst.messages.size, rootFirst.nextCursor, rootFirst.hasMore))
            // An empty body means no rows, no cursor and no more pages.
            val empty = service.fetchAndMap()
            assertEquals(Triple(0, null, false), Triple(empty.messages.size, empty.nextCursor, empty.hasMore))
        } finally {
            inbox.stop()
        }
    }

    @Test
    fun resyncKeepsLocalReadsAndLeavesThreadsWithLocalUnreadMessagesUnread() {
        val stub = TestSupport.startStub()
        try {
            app.useStub(stub)
            val coordinator = PbxInboxSyncCoordinator(app)
            coordinator.runManualSync(PbxInboxSyncRequest())
            val (_, _, b, a) = app.conversationsDB.getNonArchived()
            // Thread a was read here; thread b was marked read while its last message is still unread here.
            val unreadInA = app.messagesDB.getAll().single { it.threadId == a.threadId && !it.read }
            app.messagesDB.insertMessages(unreadInA.copy(read = true))
            app.conversationsDB.insertOrUpdate(a.copy(read = true, unreadCount = 0))
            app.conversationsDB.insertOrUpdate(b.copy(read = true, unreadCount = 0))

            // With the cursor cleared the resync pulls every row again over the local changes.
            app.config.pbxInboxSyncCursor = ""
            coordinator.runManualSync(PbxInboxSyncRequest())
            assertTrue(app.messagesDB.getMessage(unreadInA.id)!!.read)
            val after = app.conversationsDB.getNonArchived().associateBy { it.threadId }
            assertEquals(true to 0, after.getValue(a.threadId).let { it.read to it.unreadCount })
            // b still has one unread message locally, so its read flag is dropped and the count
            // returns to 1.
            assertEquals(false to 1, after.getValue(b.threadId).let { it.read to it.unreadCount })
        } finally {
            stub.stop()
        }
    }
}
