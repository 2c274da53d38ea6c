/*
 * Holds a normalized inbox sync batch together with a stored cursor string.
 */
package org.priroto.messages.dialogs

import org.priroto.messages.pbx.PbxNormalizedInboxSyncBatch

internal data class PbxConnectSyncSnapshot(
    val batch: PbxNormalizedInboxSyncBatch,
    val storedCursor: String
)
