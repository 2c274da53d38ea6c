/*
 * Writes the blocked keywords to a stream as one comma-joined line and reports the outcome through
 * the callback, failing on a null stream or any write error.
 */
package org.priroto.messages.helpers

import java.io.OutputStream

import org.priroto.commons.helpers.ExportResult

object BlockedKeywordsExporter {
    fun exportBlockedKeywords(blockedKeywords: ArrayList<String>, outputStream: OutputStream?, callback: (result: ExportResult) -> Unit) {
        if (outputStream == null) {
            callback.invoke(ExportResult.EXPORT_FAIL)
            return
        }

        try {
            // use closes the writer, and with it the caller's stream, even when writing throws.
            outputStream.bufferedWriter().use { out ->
                out.write(blockedKeywords.joinToString(separator = ","))
            }
            callback.invoke(ExportResult.EXPORT_OK)
        } catch (e: Exception) {
            callback.invoke(ExportResult.EXPORT_FAIL)
        }
    }
}
