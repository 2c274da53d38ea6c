// Stand-in for the commons library's AlertDialog extensions, written from their callers in this repo.
package org.priroto.commons.extensions

import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/** Asks for the soft keyboard and focuses [editText]. */
fun AlertDialog.showKeyboard(editText: EditText) {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    editText.requestFocus()
}
