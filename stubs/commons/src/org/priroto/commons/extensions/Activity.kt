// Stand-in for the commons library's Activity extensions, written from their callers in this repo.
package org.priroto.commons.extensions

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog

fun Activity.getAlertDialogBuilder(): AlertDialog.Builder = AlertDialog.Builder(this)

/**
 * Sets [view] and, when [titleId] is not 0, the title on [dialog], then creates and shows the
 * dialog and passes it to [callback].
 */
fun Activity.setupDialogStuff(
    view: View,
    dialog: AlertDialog.Builder,
    titleId: Int = 0,
    callback: ((alertDialog: AlertDialog) -> Unit)? = null
) {
    dialog.setView(view)
    if (titleId != 0) {
        dialog.setTitle(titleId)
    }
    val alertDialog = dialog.create()
    alertDialog.show()
    callback?.invoke(alertDialog)
}
