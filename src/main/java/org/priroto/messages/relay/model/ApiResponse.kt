/*
 * Generic reply envelope for the relay: a success flag, plus optional data or error.
 */
package org.priroto.messages.relay.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null
)
