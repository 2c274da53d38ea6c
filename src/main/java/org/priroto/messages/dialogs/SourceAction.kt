/*
 * Pairs a text label with a no-argument callback as one immutable value.
 */
package org.priroto.messages.dialogs

internal data class SourceAction(
    val label: String,
    val onSelected: () -> Unit,
)
