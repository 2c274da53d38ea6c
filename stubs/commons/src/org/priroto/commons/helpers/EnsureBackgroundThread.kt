// Stand-in for the commons library's ensureBackgroundThread, written from its callers in this repo.
package org.priroto.commons.helpers

import android.os.Looper

/**
 * On the main looper the callback runs on a new thread named "ensureBackgroundThread"; on any
 * other thread it runs inline.
 */
fun ensureBackgroundThread(callback: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Thread(Runnable { callback() }, "ensureBackgroundThread").start()
    } else {
        callback()
    }
}
