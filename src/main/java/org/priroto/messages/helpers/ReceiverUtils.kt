/*
 * Filters incoming message bodies: a body is filtered out once it contains any blocked keyword,
 * compared case-insensitively.
 */
package org.priroto.messages.helpers

import android.content.Context

import org.priroto.messages.extensions.config

object ReceiverUtils {

    fun isMessageFilteredOut(context: Context, body: String): Boolean {
        context.config.blockedKeywords.forEach { blockedKeyword ->
            if (body.contains(blockedKeyword, true)) {
                return true
            }
        }

        return false
    }
}
