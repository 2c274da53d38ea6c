/*
 * Outcome of one sync run: the fetched rows plus persistence counts.
 */
package org.priroto.messages.pbx

data class PbxInboxSyncRunResult(
    val batch: PbxNormalizedInboxSyncBatch,
    val persistedConversations: Int = 0,
    val persistedMessages: Int = 0,
    val cursorUpdated: Boolean = false,
) {
    /**
     * True when the batch holds rows to persist but no counts were recorded, as when no persist
     * callback was given.
     */
    val requiresManualPersistence: Boolean
        get() = batch.hasPersistableRows && persistedConversations == 0 && persistedMessages == 0
}
