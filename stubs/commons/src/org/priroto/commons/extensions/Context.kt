// Stand-in for the commons library's Context extensions, written from their callers in this repo.
package org.priroto.commons.extensions

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

fun Context.toast(id: Int, length: Int = Toast.LENGTH_SHORT) {
    toast(getString(id), length)
}

/** Shows the toast at once on the main thread; from any other thread it is posted there. */
fun Context.toast(msg: String, length: Int = Toast.LENGTH_SHORT) {
    val context = applicationContext ?: this
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(context, msg, length).show()
    } else {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, length).show() }
    }
}
