/*
 * Adds a RecyclerView extension that registers one scroll listener forwarding scroll deltas and
 * scroll-state changes to two lambdas; each call adds another listener.
 */
package org.priroto.messages.extensions

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.onScroll(onScrolled: (dx: Int, dy: Int) -> Unit, onScrollStateChanged: (newState: Int) -> Unit) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            onScrolled(dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            onScrollStateChanged(newState)
        }
    })
}
