/*
 * Bundles a cursor, optional epoch-seconds start, history flag and repair generation.
 */
package org.priroto.messages.pbx

data class PbxSyncRequestSeed(
    val cursor: String,
    val sinceEpochSeconds: Long?,
    val includeHistory: Boolean,
    val repairGeneration: Int? = null,
)
