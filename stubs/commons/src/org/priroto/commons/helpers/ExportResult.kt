// Stand-in for the commons library's ExportResult, written from its callers in this repo.
package org.priroto.commons.helpers

/** Outcome passed to export callbacks. Only the values used here exist. */
enum class ExportResult {
    EXPORT_FAIL,
    EXPORT_OK,
}
