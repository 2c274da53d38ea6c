/*
 * Robolectric tests drive MainActivity through its real lifecycle, options menu and sign-in dialog
 * against stub PBX servers on loopback, then check the conversation rows, toasts, stored messages
 * and saved config. launch records its controller and stub records each server, so tearDown can
 * close both whatever a test started. The dialog helpers fill only the fields they are given,
 * click a button and settle, so every assertion sees finished background work. The last test calls
 * the list projection and the sender-key helpers directly.
 */
package org.priroto.messages.activities

import android.app.AlarmManager
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.BuildConfig
import org.priroto.messages.R
import org.priroto.messages.TestSupport
import org.priroto.messages.TestSupport.endpoint
import org.priroto.messages.TestSupport.settle
import org.priroto.messages.TestSupport.useStub
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.helpers.refreshConversations
import org.priroto.messages.models.Conversation
import org.priroto.pbxstub.PbxStubServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stubs = mutableListOf<PbxStubServer>()
    /**
     * This stays null until launch, which is why tearDown uses safe calls for tests that never
     * launch.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // The activity goes through pause, stop and destroy in lifecycle order before the stub
        // servers are shut down.
        controller?.pause()?.stop()?.destroy()
        stubs.forEach { it.stop() }
    }

    /**
     * The tests rely on date and title here: the title may end in " · via " plus a sender, and
     * date orders rows that have the same sender.
     */
    private fun conversation(threadId: Long, title: String, date: Int) = Conversation(
        threadId = threadId, snippet = "hi $threadId", date = date, read = true, title = title, photoUri = "",
        isGroupConversation = false, phoneNumber = "+1555123000$threadId", isScheduled = false,
        usesCustomTitle = false, isArchived = false, unreadCount = 0,
    )

    private fun stub(port: Int = 0) = TestSupport.startStub(port).also { stubs += it }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get().also { settle() }

    private fun MainActivity.rows() =
        (findViewById<RecyclerView>(R.id.conversations_list)!!.adapter as MainActivity.ConversationsAdapter).conversations

    /** Opens the sign-in dialog from the action bar, as a user taps it. */
    private fun MainActivity.openSignIn(): AlertDialog {
        // Options item 0 is taken to be sign-in; the assertTrue checks that the activity handled
        // it.
        assertTrue(onOptionsItemSelected(shadowOf(this).optionsMenu.getItem(0)))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.field(id: Int) = findViewById<EditText>(id)!!

    /**
     * A null argument leaves that field as the dialog prefilled it, so a call can change one field
     * and keep the rest. The positive button submits, and settle waits for the sign-in work to
     * finish.
     */
    private fun AlertDialog.signIn(url: String? = null, token: String? = null, label: String? = null, sender: String? = null, path: String? = null) {
        url?.let { field(R.id.pbx_login_server_edit_text).setText(it) }
        token?.let { field(R.id.pbx_login_token_edit_text).setText(it) }
        label?.let { field(R.id.pbx_login_account_edit_text).setText(it) }
        sender?.let { field(R.id.pbx_login_sender_edit_text).setText(it) }
        path?.let { field(R.id.pbx_login_path_edit_text).setText(it) }
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Opens "Account actions" and picks [label]; false when the chooser did not open. */
    private fun AlertDialog.pickAction(label: String): Boolean {
        getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // When no action is available no new dialog opens, so the latest dialog is still this one.
        if (chooser === this) return false
        val list = chooser.listView
        // first throws when no item matches the label, which fails the test.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        list.performItemClick(null, index, index.toLong())
        settle()
        return true
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Entries holding an empty string are dropped, so an empty value and a missing key compare the
     * same in snapshots.
     */
    private fun settings() = app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).all.filterValues { it != "" }

    @Test
    fun launchShowsTheStoredConversationsThroughTheProjection() {
        // Threads -1 to -3 carry their sender in the title after " · via ". Thread -4 has none and
        // gets its sender from the per-thread mapping saved below.
        app.conversationsDB.insertOrUpdate(conversation(-1, "Bob · via +15555550102", 100))
        app.conversationsDB.insertOrUpdate(conversation(-2, "Ann · via +15555550101", 50))
        app.conversationsDB.insertOrUpdate(conversation(-3, "Cy · via +15555550101", 200))
        app.conversationsDB.insertOrUpdate(conversation(-4, "Dee", 300))
        app.config.savePbxSenderForThread(-4, "+15555550102")
        // The selection is written in formatted form yet still matches SENDER_TWO rows, so
        // matching does not depend on the formatting.
        app.config.pbxSelectedInboxSender = "1 (555) 555-0102"

        val activity = launch()
        // Only SENDER_TWO rows remain, newest first: date 300 comes before date 100.
        assertEquals(listOf("Dee", "Bob · via +15555550102"), activity.rows().map { it.title })
        val row = activity.findViewById<RecyclerView>(R.id.conversations_list)!!.findViewHolderForAdapterPosition(0)!!.itemView
        val title = row.findViewById<TextView>(R.id.conversation_address)!!
        // A width above zero shows the first row was laid out, not only bound.
        assertEquals("Dee" to true, title.text.toString() to (title.width > 0))

        // A blank selection shows every row. The expected order puts the SENDER_ONE rows (200, 50)
        // before the SENDER_TWO rows (300, 100), each sender's rows newest first.
        app.config.pbxSelectedInboxSender = ""
        refreshConversations()
        settle()
        assertEquals(listOf("Cy · via +15555550101", "Ann · via +15555550101", "Dee", "Bob · via +15555550102"), activity.rows().map { it.title })
    }

    @Test
    fun resumeRunsAThrottledForegroundSync() {
        val server = stub()
        app.useStub(server)
        val activity = launch()
        // The stub data yields four conversations on the sync that runs at launch.
        assertEquals(4, activity.rows().size)
        val fetches = server.requests.size
        assertTrue(fetches > 0)

        // An immediate pause and resume falls inside the throttle window, so the request count
        // must not change.
        controller!!.pause().resume()
        settle()
        assertEquals(fetches, server.requests.size)

        controller!!.pause()
        Thread.sleep(15_100) // the user comes back after the 15 s throttle
        controller!!.resume()
        settle()
        assertTrue(server.requests.size > fetches)
    }

    /** A PBX whose history spans more than one page of 100. */
    private fun longHistoryStub(): PbxStubServer {
        // This reads the same data file as startStub, relative to the working directory.
        val data = JsonParser.parseString(File("stubs/pbx-server/data.json").readText()).asJsonObject
        val messages = data.getAsJsonArray("messages")
        val first = messages[0].asJsonObject
        // The 95 copies of the first message get unique ids and increasing dates; with the file's
        // 10 messages that makes 105, more than one page of 100. The copies keep the first
        // message's other fields.
        repeat(95) { i -> messages.add(first.deepCopy().apply { addProperty("id", "x-$i"); addProperty("date", 1772440000 + i) }) }
        // The stub is built from the edited JSON string rather than the file, on a free port, and
        // registered for teardown.
        return PbxStubServer("127.0.0.1", 0, data.toString()).apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }.also { stubs += it }
    }

    @Test
    fun signInFromTheActionBarFetchesTheWholeHistory() {
        val server = longHistoryStub()
        val activity = launch()
        val dialog = activity.openSignIn()
        // The trailing slash tests URL normalization: the saved endpoint asserted below has none.
        dialog.signIn(url = server.endpoint() + "/", token = TestSupport.ALICE_TOKEN, sender = TestSupport.SENDER_ONE)

        // Sender +15555550101 only (URL normalized): 101 of the 105 messages, 2 of the 4 conversations, over 2 pages.
        assertEquals("Connected: 101 messages in 2 conversations", toast())
        // Two inbox GETs, because 105 messages need two pages of 100.
        assertEquals(2, server.requests.count { it == "GET /messages/inbox" })
        assertEquals(101, app.messagesDB.getAll().size)
        assertEquals(server.endpoint(), app.config.pbxSavedCustomEndpoint)
        assertEquals(TestSupport.ALICE_TOKEN, app.config.pbxSavedCustomToken)
        // "user" marks a session signed in through this dialog; the demo actions below set "demo"
        // instead.
        assertEquals("user", app.config.pbxSessionSource)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
        assertFalse(dialog.isShowing)
        assertEquals(2, activity.rows().size)
    }

    @Test
    fun fieldsStartFromTheSettingsThenTheSavedProfileThenTheDemo() {
        val activity = launch()
        fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
        fun AlertDialog.fields() = listOf(R.id.pbx_login_server_edit_text, R.id.pbx_login_token_edit_text, R.id.pbx_login_account_edit_text).map { text(it) }

        var dialog = activity.openSignIn()
        // With no settings and no saved profile, the fields fall back to the build's demo endpoint
        // and token, and the label is empty.
        assertEquals(listOf(BuildConfig.PBX_DEMO_ENDPOINT, "YOUR_PBX_DEMO_TOKEN", ""), dialog.fields())
        assertEquals(app.getString(R.string.pbx_connect_description_user), dialog.text(R.id.pbx_login_description_text))
        dialog.dismiss()

        // While the session source is demo, a saved profile fills server and token. The label
        // field stays empty even though a label is set, and the description follows the session
        // source.
        app.config.saveCustomPbxProfile("http://127.0.0.1:1", "saved-token", "", "/v2/messages/inbox", "Saved", emptyList(), "")
        app.config.pbxSessionSource = "demo"
        app.config.pbxAccountLabel = "Demo test lane"
        dialog = activity.openSignIn()
        assertEquals(listOf("http://127.0.0.1:1", "saved-token", ""), dialog.fields())
        assertEquals(app.getString(R.string.pbx_connect_description_demo), dialog.text(R.id.pbx_login_description_text))
        dialog.dismiss()

        // Current transport settings with source "user" take precedence over the saved profile,
        // and the account label now shows.
        app.config.apply { pbxTransportEndpoint = "http://127.0.0.1:2"; pbxTransportToken = "now-token"; pbxSessionSource = "user"; pbxAccountLabel = "Mine" }
        dialog = activity.openSignIn()
        assertEquals(listOf("http://127.0.0.1:2", "now-token", "Mine"), dialog.fields())
        assertEquals(app.getString(R.string.pbx_connect_description_user), dialog.text(R.id.pbx_login_description_text))
    }

    @Test
    fun signInValidatesTheUrlAndTheToken() {
        val dialog = launch().openSignIn()
        // A blank URL or token gets the missing-fields toast, and a URL without a scheme gets the
        // invalid-URL toast. None of these closes the dialog or writes an endpoint.
        dialog.signIn(url = "  ", token = "t")
        assertEquals(app.getString(R.string.pbx_login_missing_fields), toast())
        dialog.signIn(url = "http://127.0.0.1:1", token = " ")
        assertEquals(app.getString(R.string.pbx_login_missing_fields), toast())
        dialog.signIn(url = "127.0.0.1:1", token = "t")
        assertEquals(app.getString(R.string.pbx_server_url_invalid), toast())
        assertTrue(dialog.isShowing)
        assertEquals("", app.config.pbxTransportEndpoint)
    }

    @Test
    fun signingInAgainReplacesLocalDataOnlyForAnotherServerTokenOrPath() {
        val server = stub()
        val activity = launch()
        // This first sign-in sets server, token and path; each later sign-in changes a single
        // field.
        activity.openSignIn().signIn(url = server.endpoint(), token = TestSupport.ALICE_TOKEN, sender = TestSupport.SENDER_ONE)
        // A local-only conversation and message, kept or wiped together.
        fun mark() {
            app.conversationsDB.insertOrUpdate(conversation(7, "Local", 1))
            app.messagesDB.insertMessages(app.messagesDB.getAll().first().copy(id = 7))
        }
        fun marked() = listOf(app.conversationsDB.getConversationWithThreadId(7) != null, app.messagesDB.getMessage(7) != null)

        mark()
        // Changing the label or sender keeps local data.
        activity.openSignIn().signIn(label = "Shop", sender = TestSupport.SENDER_TWO)
        assertEquals(listOf(true, true), marked())
        assertEquals("Shop", app.config.pbxAccountLabel)

        // Changing the path wipes the local conversation and message together.
        activity.openSignIn().signIn(path = "/v2/messages/inbox")
        assertEquals(listOf(false, false), marked())
        mark()
        // After marking again, a different token also wipes, and the fresh sync leaves two visible
        // conversations.
        activity.openSignIn().signIn(token = "YOUR_PBX_DEMO_TOKEN")
        assertEquals(listOf(false, false), marked())
        assertEquals(2, app.conversationsDB.getNonArchived().size)
    }

    @Test
    fun aFailedSignInRestoresEverything() {
        val server = stub()
        val activity = launch()
        activity.openSignIn().signIn(url = server.endpoint(), token = TestSupport.ALICE_TOKEN, sender = TestSupport.SENDER_ONE)
        app.conversationsDB.insertOrUpdate(conversation(7, "Local", 1))
        app.config.savePbxSenderForThread(7, TestSupport.SENDER_TWO)
        app.conversationsDB.insertOrUpdate(conversation(8, "Archived", 2).copy(isArchived = true))
        app.config.savePbxSenderForThread(8, TestSupport.SENDER_ONE)
        fun archived() = app.conversationsDB.getConversationWithThreadId(8)
        // The snapshot covers prefs, messages, and visible and archived conversations, so a
        // rollback must also bring back the archived row and the per-thread senders.
        val before = listOf(settings(), app.messagesDB.getAll(), app.conversationsDB.getNonArchived(), archived())

        val dialog = activity.openSignIn()
        dialog.signIn(token = "wrong-token")
        // The stub's 401 for the wrong token shows up in the toast text.
        assertTrue(toast()!!.startsWith("PBX sign-in failed: ") && toast()!!.contains("401"))
        assertEquals(before, listOf(settings(), app.messagesDB.getAll(), app.conversationsDB.getNonArchived(), archived()))
        assertTrue(dialog.isShowing)
        // After the failure all three buttons are enabled again, so the user can retry or pick
        // another action.
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE).forEach { assertTrue(dialog.getButton(it).isEnabled) }

        // With the server stopped the request cannot connect. The attempt also changes token and
        // path, the kind of change that replaces local data, and the snapshot must still match.
        server.stop()
        dialog.signIn(url = server.endpoint(), token = "other-token", path = "/v2/messages/inbox")
        assertTrue(toast()!!.startsWith("PBX sign-in failed: "))
        assertEquals(before, listOf(settings(), app.messagesDB.getAll(), app.conversationsDB.getNonArchived(), archived()))
    }

    @Test
    fun accountActionsSwitchBetweenTheDemoAndTheSavedAccount() {
        val custom = stub()
        // The demo stub listens on the port of the build's demo endpoint, so restoring the demo
        // lane reaches it; loopbackPort fails the test when that endpoint is not on loopback.
        val demo = stub(TestSupport.loopbackPort(BuildConfig.PBX_DEMO_ENDPOINT))
        val activity = launch()
        var dialog = activity.openSignIn()
        dialog.signIn(url = custom.endpoint(), token = TestSupport.ALICE_TOKEN)
        dialog = activity.openSignIn()
        // Restoring the demo switches source, endpoint and token, syncs against the demo stub and
        // closes the dialog.
        assertTrue(dialog.pickAction(app.getString(R.string.pbx_restore_demo_test_lane)))
        assertEquals(listOf("demo", BuildConfig.PBX_DEMO_ENDPOINT, "YOUR_PBX_DEMO_TOKEN"), app.config.run { listOf(pbxSessionSource, pbxTransportEndpoint, pbxTransportToken) })
        assertTrue(demo.requests.isNotEmpty())
        assertFalse(dialog.isShowing)

        dialog = activity.openSignIn()
        // The custom account from the first sign-in stayed saved while the demo was active, so it
        // can be switched back.
        assertTrue(dialog.pickAction(app.getString(R.string.pbx_use_saved_custom_account)))
        assertEquals(listOf("user", custom.endpoint(), TestSupport.ALICE_TOKEN), app.config.run { listOf(pbxSessionSource, pbxTransportEndpoint, pbxTransportToken) })

        dialog = activity.openSignIn()
        // Clearing the saved profile also falls back to the demo session.
        assertTrue(dialog.pickAction(app.getString(R.string.pbx_clear_custom_account)))
        assertFalse(app.config.hasSavedCustomPbxProfile)
        assertEquals("demo", app.config.pbxSessionSource)
        assertEquals(BuildConfig.PBX_DEMO_ENDPOINT, app.config.pbxTransportEndpoint)

        dialog = activity.openSignIn()
        // With the demo active and no saved profile there are no actions, so no chooser opens and
        // a toast says so.
        assertFalse(dialog.pickAction("any"))
        assertEquals(app.getString(R.string.pbx_no_account_actions_available), toast())
        // Saving a profile directly makes the clear action available again, and using it toasts
        // the cleared message.
        app.config.saveCustomPbxProfile(custom.endpoint(), TestSupport.ALICE_TOKEN, "", "/messages/inbox", "", emptyList(), "")
        dialog = activity.openSignIn()
        assertTrue(dialog.pickAction(app.getString(R.string.pbx_clear_custom_account)))
        assertEquals(app.getString(R.string.pbx_custom_account_cleared), toast())
        assertFalse(app.config.hasSavedCustomPbxProfile)
        assertEquals("demo", app.config.pbxSessionSource)
    }

    /** Rows of one sender: pinned first, then newest, then the higher thread id; blank senders last. */
    @Test
    fun projectionFiltersBySenderAndSortsPinnedThenNewest() {
        // Thread 5 maps to a blank sender and all others to SENDER_ONE; threads 3 and 4 tie on
        // date 20.
        val rows = listOf(conversation(1, "a", 10), conversation(2, "b", 30), conversation(3, "c", 20), conversation(4, "d", 20), conversation(5, "e", 5))
        fun project(selected: String, pinned: Set<String> = emptySet()) =
            projectPbxConversationList(rows, pinned, selected) { if (it.threadId == 5L) " " else "+15555550101" }.map { it.threadId }

        // The selection still matches despite spaces, parentheses and dashes. Pinned thread 1
        // leads despite date 10, 4 comes before 3 on the tie by higher id, and 5 is dropped
        // because its sender differs.
        assertEquals(listOf(1L, 2L, 4L, 3L), project(" +1 (555) 555-0101 ", setOf("1")))
        // A blank selection keeps every row and puts blank-sender thread 5 last.
        assertEquals(listOf(2L, 4L, 3L, 1L, 5L), project(""))
        assertEquals(emptyList<Long>(), project("+15555550102"))

        // The sender is the trimmed text after the last " · via "; without the middle dot, nothing
        // is found.
        assertEquals("+15555550102", extractPbxSenderFromConversationTitle("A · via B · via +15555550102 "))
        assertEquals("", extractPbxSenderFromConversationTitle("Bob via +15555550102"))
        // Keys keep only letters and digits and lowercase the letters, so the plus, spaces and
        // dash disappear.
        assertEquals("15550100", toComparablePbxSenderKey(" +1 555-0100 "))
        assertEquals("ab1", toComparablePbxSenderKey(" AB1 "))
    }
}
