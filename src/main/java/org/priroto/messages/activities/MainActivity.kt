/*
 * Shows the PBX conversation list. Rows are read from conversationsDB on a background thread,
 * reduced to the configured inbox sender and ordered by projectPbxConversationList, then handed to
 * the adapter on the UI thread. A thread's sender comes from config, falling back to the text
 * after the last " · via " in its title. The list reloads in onCreate, after the login dialog,
 * after each throttled foreground sync in onResume, and whenever refreshConversationsListeners
 * fires. The listener is registered in onCreate and removed in onDestroy.
 */
package org.priroto.messages.activities

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Date
import org.priroto.commons.helpers.ensureBackgroundThread
import org.priroto.messages.R
import org.priroto.messages.databinding.ItemConversationBinding
import org.priroto.messages.dialogs.PbxLoginDialog
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.helpers.refreshConversationsListeners
import org.priroto.messages.models.Conversation
import org.priroto.messages.pbx.PbxInboxSyncCoordinator
import org.priroto.messages.pbx.PbxWaydroidAcceptanceDebug

/**
 * onResume starts a foreground sync only when more than this many milliseconds have passed since
 * the last one started.
 */
private const val PBX_FOREGROUND_SYNC_THROTTLE_MS = 15_000L

fun projectPbxConversationList(
    conversations: List<Conversation>,
    pinnedThreadIds: Set<String>,
    selectedInboxSender: String,
    resolveSender: (Conversation) -> String
): ArrayList<Conversation> {
    // A blank key turns the filter off, so every conversation is kept, including those with no
    // sender.
    val selectedSenderKey = toComparablePbxSenderKey(selectedInboxSender)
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
    // substringAfterLast picks the last marker, so "A · via B · via 200" gives "200". A title
    // without the marker gives "".
    val marker = " · via "
    return title.substringAfterLast(marker, missingDelimiterValue = "").trim()
}

fun toComparablePbxSenderKey(value: String): String {
    val normalized = value.trim()
    val digitsOnly = normalized.filter(Char::isDigit)
    // Three or more digits count as a number and reduce to digits only, so "(555) 0100" becomes
    // "5550100". Otherwise the trimmed text is lowercased, so "Ext 12" becomes "ext 12".
    return if (digitsOnly.length >= 3) {
        digitsOnly
    } else {
        normalized.lowercase()
    }
}

/**
 * The start screen: the PBX conversation list, a throttled foreground sync on resume and the
 * sign-in action.
 */
class MainActivity : AppCompatActivity() {
    private val conversationsAdapter = ConversationsAdapter()
    /**
     * The lambda is kept in a field so that onDestroy removes the same instance it added.
     */
    private val reloadListener: () -> Unit = { runOnUiThread { loadConversations() } }
    /**
     * Starting at 0 makes the first onResume eligible for a sync.
     */
    private var lastForegroundSyncAtMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<RecyclerView>(R.id.conversations_list)!!.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = conversationsAdapter
        }
        PbxWaydroidAcceptanceDebug.maybeRun(this)
        refreshConversationsListeners.add(reloadListener)
        loadConversations()
    }

    override fun onResume() {
        super.onResume()
        val coordinator = PbxInboxSyncCoordinator(this)
        // Scheduling runs on every resume, before the sync-enabled check.
        coordinator.ensurePeriodicSyncScheduled()
        val now = System.currentTimeMillis()
        if (coordinator.isSyncEnabled() && now - lastForegroundSyncAtMs > PBX_FOREGROUND_SYNC_THROTTLE_MS) {
            // The time is recorded before the sync starts. A failed sync still counts toward the
            // throttle, and a resume during a running sync does not start a second one.
            lastForegroundSyncAtMs = now
            ensureBackgroundThread {
                try {
                    coordinator.runManualSync()
                } catch (e: Exception) {
                    // Failures are only logged. The reload below runs either way.
                    Log.w(TAG, "Foreground PBX sync failed", e)
                }
                // The list reloads after every attempt, successful or not.
                runOnUiThread { loadConversations() }
            }
        }
    }

    override fun onDestroy() {
        // Unregistering here stops the shared listener list from holding this activity after it is
        // destroyed.
        refreshConversationsListeners.remove(reloadListener)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SIGN_IN, Menu.NONE, R.string.pbx_sign_in)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu items other than sign-in go to the default handling.
        if (item.itemId != MENU_SIGN_IN) return super.onOptionsItemSelected(item)
        // The callback given to the dialog reloads the list.
        PbxLoginDialog(this) { loadConversations() }
        return true
    }

    private fun loadConversations() {
        ensureBackgroundThread {
            // No pin store exists, so nothing is pinned.
            val pinnedThreadIds = emptySet<String>()
            // The database read and projection run off the main thread.
            val conversations = projectPbxConversationList(
                conversations = conversationsDB.getNonArchived(),
                pinnedThreadIds = pinnedThreadIds,
                selectedInboxSender = config.pbxSelectedInboxSender,
                resolveSender = {
                    config.getPbxSenderForThread(it.threadId).ifBlank { extractPbxSenderFromConversationTitle(it.title) }
                },
            )
            // The adapter and views are touched only on the UI thread.
            runOnUiThread {
                conversationsAdapter.submit(conversations, pinnedThreadIds)
                // The empty-state view shows only when the filter leaves nothing.
                findViewById<View>(R.id.conversations_empty)!!.visibility =
                    if (conversations.isEmpty()) View.VISIBLE else View.GONE
                PbxWaydroidAcceptanceDebug.recordUiSnapshot(this, conversations)
            }
        }
    }

    /**
     * Draws each conversation with [ItemConversationBinding]; the date is in epoch seconds.
     */
    class ConversationsAdapter : RecyclerView.Adapter<ConversationsAdapter.ViewHolder>() {
        var conversations: List<Conversation> = emptyList()
            /**
             * Only submit replaces the list, so it stays in step with pinnedThreadIds.
             */
            private set
        private var pinnedThreadIds: Set<String> = emptySet()

        fun submit(items: List<Conversation>, pinned: Set<String>) {
            conversations = items
            pinnedThreadIds = pinned
            // Every change rebinds all rows.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = conversations.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val conversation = conversations[position]
            holder.binding.apply {
                conversationAddress.text = conversation.title
                conversationBodyShort.text = conversation.snippet
                conversationDate.text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(conversation.date * 1000L))
                // The draft indicator is hidden on every row.
                draftIndicator.visibility = View.GONE
                // The pin icon sits inside pinIndicatorL, so both follow the pinned state. INVISIBLE,
                // not GONE: the date is laid out to the start of pinIndicatorL, the title to the date's.
                val pinVisibility = if (conversation.threadId.toString() in pinnedThreadIds) View.VISIBLE else View.INVISIBLE
                pinIndicatorL.visibility = pinVisibility
                pinIndicator.visibility = pinVisibility
            }
        }

        class ViewHolder(val binding: ItemConversationBinding) : RecyclerView.ViewHolder(binding.root)
    }

    private companion object {
        const val TAG = "MainActivity"
        /**
         * The sign-in item uses Menu.FIRST as its id, which onOptionsItemSelected matches.
         */
        const val MENU_SIGN_IN = Menu.FIRST
    }
}
