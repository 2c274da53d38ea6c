/*
 * Shows a PBX sign-in dialog prefilled from saved settings and, on confirm, switches the app's PBX
 * settings to a new connection, downloads its full inbox history and stores it locally.
 * connectWithDraft drives every connect on a background thread. It snapshots the PBX config fields
 * and the local conversation and message tables, writes the draft into config, and fetches all
 * pages into memory. It wipes local data only when the endpoint, token or inbox path changed, then
 * persists the batch and records the cursor and run time. Any exception writes both snapshots back
 * and re-enables the buttons, while success runs the callback and closes the dialog. The neutral
 * button offers demo, saved-profile and clear-profile actions, each feeding the same connect path
 * or the clear routine.
 */
package org.priroto.messages.dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import org.priroto.commons.extensions.getAlertDialogBuilder
import org.priroto.commons.extensions.setupDialogStuff
import org.priroto.commons.extensions.showKeyboard
import org.priroto.commons.extensions.toast
import org.priroto.commons.helpers.ensureBackgroundThread
import org.priroto.messages.BuildConfig
import org.priroto.messages.R
import org.priroto.messages.databinding.DialogPbxLoginBinding
import org.priroto.messages.extensions.config
import org.priroto.messages.extensions.conversationsDB
import org.priroto.messages.extensions.messagesDB
import org.priroto.messages.helpers.lockedPbxSyncSenderIds
import org.priroto.messages.helpers.refreshConversations
import org.priroto.messages.helpers.refreshMessages
import org.priroto.messages.pbx.PbxInboxResponseEnvelope
import org.priroto.messages.pbx.PbxInboxSyncCoordinator
import org.priroto.messages.pbx.PbxInboxSyncPersistenceAdapter
import org.priroto.messages.pbx.PbxInboxSyncRequest
import org.priroto.messages.pbx.PbxInboxSyncService
import org.priroto.messages.pbx.PbxNormalizedConversationCandidate
import org.priroto.messages.pbx.PbxNormalizedInboxSyncBatch
import org.priroto.messages.pbx.PbxNormalizedMessageCandidate
import org.priroto.messages.pbx.executePbxInboxSyncRun
import org.priroto.messages.pbx.normalizePbxBaseUrl

/**
 * The callback runs on the UI thread after a successful connect, and also directly from
 * clearSavedCustomAccount when the cleared profile was not the active session.
 */
class PbxLoginDialog(
    private val activity: Activity,
    private val callback: () -> Unit
) {
    /**
     * These constants define the demo profile and also serve as fallbacks: the endpoint and token
     * prefill blank form fields, and the inbox path replaces any blank path on submit or in a
     * saved profile.
     */
    companion object {
        private const val DEMO_PBX_ENDPOINT = BuildConfig.PBX_DEMO_ENDPOINT
        private const val DEMO_PBX_INBOX_PATH = "/messages/inbox"
        private const val DEMO_PBX_SENDER = "+15550100199"
        private const val DEMO_PBX_TOKEN = "YOUR_PBX_DEMO_TOKEN"
    }

    /**
     * This field is assigned once setupDialogStuff hands back the shown dialog; the methods below
     * take the dialog as a parameter rather than reading this field.
     */
    private var dialog: AlertDialog? = null

    init {
        val binding = DialogPbxLoginBinding.inflate(activity.layoutInflater).apply {
            pbxLoginServerEditText.setText(preferredServerUrl())
            // The stored label is hidden while a demo session is active, so a user who signs in
            // from the form does not inherit the demo label; applyDraft later turns a blank label
            // into the server URL.
            pbxLoginAccountEditText.setText(activity.config.pbxAccountLabel.takeIf { activity.config.pbxSessionSource != "demo" }.orEmpty())
            pbxLoginTokenEditText.setText(preferredToken())
            pbxLoginSenderEditText.setText(activity.config.pbxTransportSender)
            pbxLoginPathEditText.setText(activity.config.pbxInboxSyncPath.ifBlank {
                DEMO_PBX_INBOX_PATH
            })
            // The description wording depends on the session source at the moment the dialog opens
            // and is not updated after a connect attempt.
            pbxLoginDescriptionText.text = activity.getString(
                if (activity.config.pbxSessionSource == "demo") {
                    R.string.pbx_connect_description_demo
                } else {
                    R.string.pbx_connect_description_user
                }
            )
        }

        // Null listeners are passed here and the real ones are attached to the buttons after the
        // dialog is shown, because AlertDialog's builder-supplied handlers dismiss on click; this
        // way a failed validation leaves the dialog open.
        val builder = activity.getAlertDialogBuilder()
            .setPositiveButton(R.string.pbx_sign_in, null)
            .setNeutralButton(R.string.pbx_account_actions, null)
            .setNegativeButton(org.priroto.commons.R.string.cancel, null)

        activity.setupDialogStuff(
            view = binding.root,
            dialog = builder,
            titleId = R.string.pbx_sign_in_to_pbx
        ) { alertDialog ->
            dialog = alertDialog
            alertDialog.showKeyboard(binding.pbxLoginServerEditText)
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A form draft is always marked "user" and omits availableSenders and
                // selectedInboxSender, so applyDraft registers only the typed sender plus whatever
                // the draft type supplies for those fields.
                val draft = PbxConnectionDraft(
                    serverUrl = normalizePbxBaseUrl(binding.pbxLoginServerEditText.text.toString()),
                    accountLabel = binding.pbxLoginAccountEditText.text.toString().trim(),
                    token = binding.pbxLoginTokenEditText.text.toString().trim(),
                    defaultSender = binding.pbxLoginSenderEditText.text.toString().trim(),
                    inboxPath = binding.pbxLoginPathEditText.text.toString().trim().ifBlank {
                        DEMO_PBX_INBOX_PATH
                    },
                    sessionSource = "user"
                )

                if (draft.serverUrl.isBlank() || draft.token.isBlank()) {
                    activity.toast(R.string.pbx_login_missing_fields)
                    return@setOnClickListener
                }
                if (!draft.serverUrl.startsWith("http://") && !draft.serverUrl.startsWith("https://")) {
                    activity.toast(R.string.pbx_server_url_invalid)
                    return@setOnClickListener
                }

                // The typed values become the saved custom profile only if the connect succeeds,
                // because the save happens inside the background run after persistence.
                connectWithDraft(alertDialog, draft, rememberAsCustomProfile = true)
            }

            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
                showSourceActions(alertDialog)
            }
        }
    }

    /**
     * The menu is rebuilt on every click from current config. For example, a demo session with no
     * saved custom profile yields an empty list, which triggers the toast below instead of showing
     * an empty menu.
     */
    private fun showSourceActions(alertDialog: AlertDialog) {
        val actions = buildList {
            if (activity.config.pbxSessionSource != "demo") {
                add(SourceAction(activity.getString(R.string.pbx_restore_demo_test_lane)) {
                    connectWithDraft(alertDialog, demoDraft(), rememberAsCustomProfile = false)
                })
            }
            if (activity.config.hasSavedCustomPbxProfile) {
                add(SourceAction(activity.getString(R.string.pbx_use_saved_custom_account)) {
                    savedCustomDraft()?.let { connectWithDraft(alertDialog, it, rememberAsCustomProfile = true) }
                })
                add(SourceAction(activity.getString(R.string.pbx_clear_custom_account)) {
                    clearSavedCustomAccount(alertDialog)
                })
            }
        }

        if (actions.isEmpty()) {
            activity.toast(R.string.pbx_no_account_actions_available)
            return
        }

        // The item index matches the action's position because the labels are mapped from the same
        // list in order; getOrNull ignores an index outside it.
        activity.getAlertDialogBuilder()
            .setTitle(R.string.pbx_account_actions)
            .setItems(actions.map { it.label }.toTypedArray()) { _, which ->
                actions.getOrNull(which)?.onSelected?.invoke()
            }
            .show()
    }

    /**
     * All three buttons are disabled so a second connect cannot start while one is running; they
     * are re-enabled only on failure, since success dismisses the dialog.
     */
    private fun connectWithDraft(
        alertDialog: AlertDialog,
        draft: PbxConnectionDraft,
        rememberAsCustomProfile: Boolean
    ) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled = false
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        activity.toast(R.string.pbx_connecting)

        ensureBackgroundThread {
            // Both snapshots are taken before applyDraft, so they hold the pre-connect state.
            // shouldReplaceLocalState compares the draft against it, and onFailure writes it back.
            val previousSnapshot = captureSnapshot()
            val previousState = captureLocalState()

            // Any exception from applying the draft, fetching, deleting, persisting or writing
            // config lands in onFailure, which rolls back both config and tables.
            runCatching {
                applyDraft(draft)
                val syncSnapshot = fetchFullHistoryConnectBatch()
                // The wipe comes after a successful fetch, so a network error before this point
                // leaves the tables as they were. For example, the same endpoint and token with
                // the path changed from "/messages/inbox" to "/v2/inbox" wipes, while changing
                // only the sender or label keeps local data.
                if (shouldReplaceLocalState(previousSnapshot, draft)) {
                    activity.messagesDB.deleteAll()
                    activity.conversationsDB.deleteAll()
                    activity.config.clearPbxRuntimeState(preserveDurability = true)

                    // Re-apply the target draft so the user is logged into the new account
                    applyDraft(draft)
                }

                val messagePersistence = PbxInboxSyncPersistenceAdapter(activity)
                // Every page is written here in one call, after the optional wipe. The result is a
                // (conversations, messages) pair that onSuccess destructures in that order.
                val persistedCounts = messagePersistence.persistBatch(syncSnapshot.batch)

                // Fall back to the first available sender when none is configured
                if (activity.config.pbxTransportSender.isBlank()) {
                    activity.config.pbxAvailableSendersList.firstOrNull()?.let {
                        activity.config.pbxTransportSender = it
                    }
                }

                // The cursor and run time are written only after persistBatch returns, so a
                // failure before this point leaves the restored snapshot values in config.
                activity.config.pbxInboxSyncCursor = syncSnapshot.storedCursor
                activity.config.pbxInboxSyncLastProofRunEpochMs = System.currentTimeMillis()
                // The profile is saved from config after applyDraft and the sender fallback, so it
                // records the normalized or fallback sender rather than the raw draft text; demo
                // drafts never reach this call because their source is "demo".
                if (rememberAsCustomProfile && draft.sessionSource == "user") {
                    activity.config.saveCustomPbxProfile(
                        endpoint = activity.config.pbxTransportEndpoint,
                        token = activity.config.pbxTransportToken,
                        sender = activity.config.pbxTransportSender,
                        inboxPath = activity.config.pbxInboxSyncPath,
                        accountLabel = activity.config.pbxAccountLabel,
                        availableSenders = activity.config.pbxAvailableSendersList,
                        selectedInboxSender = activity.config.pbxSelectedInboxSender
                    )
                }
                // Scheduling happens after all config writes so periodic sync picks up the new
                // connection; restoreSnapshot makes the same call to restore the old settings'
                // schedule after a failure.
                PbxInboxSyncCoordinator(activity).ensurePeriodicSyncScheduled()
                // This pair becomes the runCatching result that onSuccess destructures.
                persistedCounts
            }.onSuccess { (conversationCount, messageCount) ->
                activity.runOnUiThread {
                    // The string receives the message count first and the conversation count
                    // second, the reverse of the pair's order.
                    activity.toast(
                        activity.getString(R.string.pbx_login_success, messageCount, conversationCount)
                    )
                    // The conversation list is refreshed and the callback runs before the dialog
                    // is dismissed.
                    refreshConversations()
                    callback()
                    alertDialog.dismiss()
                }
            }.onFailure { throwable ->
                restoreSnapshot(previousSnapshot)
                // Local tables are always rewritten from the snapshot, even when no wipe happened,
                // so any rows persistBatch managed to write before the error are removed.
                restoreLocalState(previousState)
                activity.runOnUiThread {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled = true
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
                    // When the exception has no localized message, its simple class name is shown
                    // instead.
                    activity.toast(
                        activity.getString(
                            R.string.pbx_login_failed,
                            throwable.localizedMessage ?: throwable.javaClass.simpleName
                        )
                    )
                }
            }
        }
    }

    /**
     * The fetch starts from an empty cursor with history included, so paging begins at the oldest
     * data the server returns. The persistCandidates hook only collects pages into memory and
     * returns 0 to 0, because nothing is written at this stage.
     */
    private fun fetchFullHistoryConnectBatch(): PbxConnectSyncSnapshot {
        val request = PbxInboxSyncRequest(
            cursor = "",
            sinceEpochSeconds = null,
            includeHistory = true
        )
        val syncService = PbxInboxSyncService(activity)
        // Entries are keyed by syntheticMessageId and threadId. If message 7 appears on two pages,
        // the map keeps one entry at its first-seen position holding the later page's content.
        val allMessages = linkedMapOf<Long, PbxNormalizedMessageCandidate>()
        val allConversations = linkedMapOf<Long, PbxNormalizedConversationCandidate>()
        // The cursor is overwritten by every storeCursor call, so it ends as the last value the
        // run stored, or stays empty if none was stored.
        var storedCursor = ""

        // Collect every page in memory; persistence happens later in a single batch
        val runResult = executePbxInboxSyncRun(
            request = request,
            savedCursor = "",
            fetchBatch = syncService::fetchAndMap,
            persistCandidates = { batch ->
                batch.messages.forEach { allMessages[it.syntheticMessageId] = it }
                batch.conversations.forEach { allConversations[it.threadId] = it }
                0 to 0
            },
            storeCursor = { storedCursor = it }
        )

        // Only the envelope of runResult.batch is reused; its message and conversation lists are
        // replaced by the collected maps below.
        val aggregateResponse = buildConnectAggregateResponse(runResult.batch, storedCursor)
        return PbxConnectSyncSnapshot(
            batch = PbxNormalizedInboxSyncBatch(
                request = request,
                response = aggregateResponse,
                messages = allMessages.values.toList(),
                conversations = allConversations.values.toList()
            ),
            storedCursor = storedCursor
        )
    }

    /**
     * The returned envelope keeps finalBatch's other fields. A blank storedCursor gives nextCursor
     * null and hasMore false; "abc" gives nextCursor "abc" and hasMore true.
     */
    private fun buildConnectAggregateResponse(
        finalBatch: PbxNormalizedInboxSyncBatch,
        storedCursor: String
    ): PbxInboxResponseEnvelope {
        return finalBatch.response.copy(
            nextCursor = storedCursor.takeIf { it.isNotBlank() },
            hasMore = storedCursor.isNotBlank()
        )
    }

    /**
     * The saved profile is cleared before anything else. If the active session is a user one, the
     * dialog reconnects to the demo profile; otherwise it only notifies the caller and stays open.
     */
    private fun clearSavedCustomAccount(alertDialog: AlertDialog) {
        activity.config.clearSavedCustomPbxProfile()
        if (activity.config.pbxSessionSource == "user") {
            connectWithDraft(alertDialog, demoDraft(), rememberAsCustomProfile = false)
        } else {
            callback()
            activity.toast(R.string.pbx_custom_account_cleared)
        }
    }

    /**
     * The lookup order is the active endpoint, then the saved custom endpoint, then the demo
     * endpoint, each step used only when the previous one is blank.
     */
    private fun preferredServerUrl(): String {
        return activity.config.pbxTransportEndpoint.ifBlank {
            activity.config.pbxSavedCustomEndpoint.ifBlank { DEMO_PBX_ENDPOINT }
        }
    }

    private fun preferredToken(): String {
        return activity.config.pbxTransportToken.ifBlank {
            activity.config.pbxSavedCustomToken.ifBlank { DEMO_PBX_TOKEN }
        }
    }

    /**
     * The demo sender list comes from lockedPbxSyncSenderIds, and selectedInboxSender is left
     * unset in this draft.
     */
    private fun demoDraft(): PbxConnectionDraft {
        return PbxConnectionDraft(
            serverUrl = DEMO_PBX_ENDPOINT,
            accountLabel = activity.getString(R.string.pbx_demo_test_lane),
            token = DEMO_PBX_TOKEN,
            defaultSender = DEMO_PBX_SENDER,
            inboxPath = DEMO_PBX_INBOX_PATH,
            sessionSource = "demo",
            availableSenders = lockedPbxSyncSenderIds()
        )
    }

    /**
     * This check repeats the menu's own guard; a null result makes the caller's let skip the
     * connect.
     */
    private fun savedCustomDraft(): PbxConnectionDraft? {
        if (!activity.config.hasSavedCustomPbxProfile) {
            return null
        }
        return PbxConnectionDraft(
            serverUrl = activity.config.pbxSavedCustomEndpoint,
            accountLabel = activity.config.pbxSavedCustomAccountLabel,
            token = activity.config.pbxSavedCustomToken,
            defaultSender = activity.config.pbxSavedCustomSender,
            inboxPath = activity.config.pbxSavedCustomInboxPath.ifBlank { DEMO_PBX_INBOX_PATH },
            sessionSource = "user",
            availableSenders = activity.config.pbxSavedCustomAvailableSenders.toList(),
            selectedInboxSender = activity.config.pbxSavedCustomSelectedInboxSender
        )
    }

    /**
     * clearPbxRuntimeState runs first, so every field below is rewritten from the draft; a blank
     * label falls back to the server URL.
     */
    private fun applyDraft(draft: PbxConnectionDraft) {
        activity.config.apply {
            clearPbxRuntimeState(preserveDurability = true)
            pbxTransportEndpoint = draft.serverUrl
            pbxTransportToken = draft.token
            pbxInboxSyncPath = draft.inboxPath
            pbxAccountLabel = draft.accountLabel.ifBlank { draft.serverUrl }
            pbxSessionSource = draft.sessionSource
            pbxTransportSender = normalizeConfiguredPbxSender(draft.defaultSender)
            // The raw defaultSender is appended to the draft's sender list before registration,
            // while pbxTransportSender receives its normalized form.
            registerPbxSenders(draft.availableSenders + listOf(draft.defaultSender))
            pbxSelectedInboxSender = normalizeConfiguredPbxSender(draft.selectedInboxSender)
        }
    }

    /**
     * Holds all conversations, archived ones too, all messages, and thread-to-sender pairs whose
     * sender is not blank.
     */
    private fun captureLocalState(): PbxLocalStateSnapshot {
        val conversations = activity.conversationsDB.getAll()
        val messages = activity.messagesDB.getAll()
        // Threads whose stored sender is blank are dropped. The linked map keeps conversation
        // order, and a repeated threadId keeps its later sender.
        val senders = conversations.mapNotNull { conversation ->
            activity.config.getPbxSenderForThread(conversation.threadId)
                .takeIf { it.isNotBlank() }
                ?.let { conversation.threadId to it }
        }.toMap(linkedMapOf())
        return PbxLocalStateSnapshot(
            conversations = conversations,
            messages = messages,
            threadSenders = senders
        )
    }

    /**
     * Both tables are emptied before reinserting, and messages go in before conversations. Sender
     * mappings from the snapshot are re-saved, but mappings for other threads are not cleared
     * here.
     */
    private fun restoreLocalState(snapshot: PbxLocalStateSnapshot) {
        activity.messagesDB.deleteAll()
        activity.conversationsDB.deleteAll()
        // The snapshot messages are inserted only when there are any.
        if (snapshot.messages.isNotEmpty()) {
            activity.messagesDB.insertMessages(*snapshot.messages.toTypedArray())
        }
        snapshot.conversations.forEach { conversation ->
            activity.conversationsDB.insertOrUpdate(conversation)
        }
        snapshot.threadSenders.forEach { (threadId, sender) ->
            activity.config.savePbxSenderForThread(threadId, sender)
        }
        // Both in-memory views are refreshed so the UI reflects the restored rows.
        refreshMessages()
        refreshConversations()
    }

    /**
     * The snapshot covers the fields restoreSnapshot writes back, including the cursor and the
     * last-run proof data.
     */
    private fun captureSnapshot(): PbxConnectionSnapshot {
        val config = activity.config
        return PbxConnectionSnapshot(
            endpoint = config.pbxTransportEndpoint,
            token = config.pbxTransportToken,
            sender = config.pbxTransportSender,
            inboxPath = config.pbxInboxSyncPath,
            accountLabel = config.pbxAccountLabel,
            sessionSource = config.pbxSessionSource,
            availableSenders = config.pbxAvailableSenders,
            selectedInboxSender = config.pbxSelectedInboxSender,
            cursor = config.pbxInboxSyncCursor,
            proofJson = config.pbxInboxSyncLastProofJson,
            proofRunEpochMs = config.pbxInboxSyncLastProofRunEpochMs,
            proofMessageCount = config.pbxInboxSyncLastProofMessageCount,
            proofConversationCount = config.pbxInboxSyncLastProofConversationCount
        )
    }

    private fun restoreSnapshot(snapshot: PbxConnectionSnapshot) {
        val config = activity.config
        // The runtime state is cleared before each field is written back, so the connection ends
        // up matching the snapshot field by field.
        config.clearPbxRuntimeState(preserveDurability = true)
        config.pbxTransportEndpoint = snapshot.endpoint
        config.pbxTransportToken = snapshot.token
        config.pbxTransportSender = snapshot.sender
        config.pbxInboxSyncPath = snapshot.inboxPath
        config.pbxAccountLabel = snapshot.accountLabel
        config.pbxSessionSource = snapshot.sessionSource
        config.pbxAvailableSenders = snapshot.availableSenders
        config.pbxSelectedInboxSender = snapshot.selectedInboxSender
        config.pbxInboxSyncCursor = snapshot.cursor
        config.pbxInboxSyncLastProofJson = snapshot.proofJson
        config.pbxInboxSyncLastProofRunEpochMs = snapshot.proofRunEpochMs
        config.pbxInboxSyncLastProofMessageCount = snapshot.proofMessageCount
        config.pbxInboxSyncLastProofConversationCount = snapshot.proofConversationCount
        PbxInboxSyncCoordinator(activity).ensurePeriodicSyncScheduled()
    }

    /**
     * Only the endpoint, token and inbox path count as a different account; the sender, label,
     * session source and sender lists are ignored when deciding whether to wipe.
     */
    private fun shouldReplaceLocalState(
        previousSnapshot: PbxConnectionSnapshot,
        nextDraft: PbxConnectionDraft
    ): Boolean {
        return previousSnapshot.endpoint != nextDraft.serverUrl ||
            previousSnapshot.token != nextDraft.token ||
            previousSnapshot.inboxPath != nextDraft.inboxPath
    }

}
