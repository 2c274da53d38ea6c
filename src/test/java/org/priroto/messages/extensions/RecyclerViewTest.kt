/*
 * Checks that the onScroll extension adds a listener rather than replacing an earlier one, and
 * that each listener receives both scroll deltas and state changes. A 100x200 list of fifty
 * 40-pixel rows is measured and laid out by hand, so it has content to scroll through.
 */
package org.priroto.messages.extensions

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecyclerViewTest {
    @Test
    fun onScrollReportsScrollsAndStateChangesToEveryAddedListener() {
        val app = RuntimeEnvironment.getApplication()
        val list = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 50
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(app).apply { layoutParams = RecyclerView.LayoutParams(100, 40) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
            }
            // Without measure and layout the list has no size, and scrollBy would not move it.
            measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
            layout(0, 0, 100, 200)
        }
        val events = mutableListOf<String>()
        list.onScroll({ dx, dy -> events += "a $dx,$dy" }, { events += "a state $it" })
        list.onScroll({ dx, dy -> events += "b $dx,$dy" }, { events += "b state $it" })

        list.scrollBy(0, 30)
        // smoothScrollBy starts a settling scroll (state 2), and stopScroll ends it at once (state
        // 0) before any frame runs, so the offset stays at the 30 from scrollBy.
        list.smoothScrollBy(0, 10)
        list.stopScroll()
        assertEquals(30, list.computeVerticalScrollOffset())
        // Sorting makes the check independent of the order in which listeners are called.
        assertEquals(listOf("a 0,30", "a state 0", "a state 2", "b 0,30", "b state 0", "b state 2"), events.sorted())
    }
}
