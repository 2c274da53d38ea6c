/*
 * Pairs a stored cursor string with whether it was updated.
 */
package org.priroto.messages.pbx

data class PbxSyncCursorPersistence(
    val storedCursor: String,
    val updated: Boolean,
)
