/*
 * Robolectric tests of the shared chat views: the loading dialog's spinning image and timeout,
 * RefreshListView's pull to refresh, footer load and fling to load, and CommonDataAdapter's edits
 * by position. The list helpers measure and lay out views by hand on a 480 by 800 box after every
 * touch. Simulated time is moved with ShadowSystemClock before the main looper is idled or
 * computeScroll runs, so delayed work and scrolling can finish inside the test.
 */
package com.fenrorex.t3.chat

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenrorex.t3.chat.base.CommonDataAdapter
import com.fenrorex.t3.chat.base.CommonViewHolder
import com.fenrorex.t3.chat.base.RefreshListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ChatViewsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun loadingDialogSpinsItsImageAndTimesOut() {
        // These atomic counters are read after waitFor. They hold how many timeouts fired and how
        // many of those ran on the main looper.
        val timedOut = AtomicInteger()
        val onMainThread = AtomicInteger()
        // The timer is enabled with a 1500 ms timeout, and the listener is the only way the test
        // observes that timeout.
        val loading = LoadingDialog.Properties()
                .setImageId(R.mipmap.t3_chat_ic_loading)
                .setText(R.string.t3_chat_initing)
                .setTextColor(0xFF202020.toInt())
                .setSize(300)
                .setEnableTimer(true)
                .setTimeOut(1500)
                .setLoadingListener(object : LoadingDialog.LoadingListener {
                    override fun onLoadingTimeOut(dialog: LoadingDialog) {
                        timedOut.incrementAndGet()
                        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) onMainThread.incrementAndGet()
                    }
                })
                .build(activity)
        loading.show()
        // The built dialog is read back through ShadowDialog to reach its views.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as LoadingDialog
        assertTrue(dialog.isShowing)
        // The dialog's content root holds a LinearLayout with the spinning image first and the
        // text second.
        val content = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        assertTrue(content.getChildAt(0) is ImageView)
        assertEquals(activity.getString(R.string.t3_chat_initing), (content.getChildAt(1) as TextView).text)
        // Half a second of simulated clock plus an idle main looper lets the rotation advance past
        // zero.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        ShadowLooper.idleMainLooper()
        assertTrue(content.getChildAt(0).rotation > 0f)

        // The timeout fires once and the dialog closes. The extra 1200 ms sleep then checks that
        // no second timeout follows while the dialog stays hidden.
        waitFor { timedOut.get() == 1 }
        waitFor { !dialog.isShowing }
        Thread.sleep(1200)
        assertEquals(1, timedOut.get())
        // Shown again, the same dialog times out again, and on the main thread each time.
        loading.show()
        waitFor { timedOut.get() == 2 }
        // A count of 2 means both timeout callbacks, the first show and the second, ran on the
        // main looper.
        assertEquals(2, onMainThread.get())
    }

    /** A list of these rows, laid out on a 480 by 800 screen. */
    private fun list(items: Int, listener: RefreshListView.RefreshListViewListener): RefreshListView {
        val list = RefreshListView(activity)
        list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, (1..items).map { "row $it" })
        list.setOnRefreshListViewListener(listener)
        // The list is not attached to a window here, so it gets its size only from this layout
        // call.
        layout(list)
        return list
    }

    private fun layout(list: View) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
    }

    private fun touch(list: View, action: Int, y: Float) {
        // Down time and event time are both now, at x = 100, so each call is a fresh single
        // pointer event at the given y.
        val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100f, y, 0)
        list.dispatchTouchEvent(event)
        // Laying out again after every event lets header or footer height changes from a move take
        // effect before the next move.
        layout(list)
    }

    /**
     * Counts listener calls so each test can tell whether refresh, load or neither fired.
     */
    private class Calls : RefreshListView.RefreshListViewListener {
        var refreshes = 0
        var loads = 0
        override fun onRefresh() { refreshes++ }
        override fun onLoad() { loads++ }
    }

    @Test
    fun pullPastTheHeaderRefreshes() {
        val calls = Calls()
        val list = list(3, calls)
        touch(list, MotionEvent.ACTION_DOWN, 100f)
        // Moves in 40 px steps from 140 to 700, which drags 600 px below the down point at 100.
        for (y in 140..700 step 40) touch(list, MotionEvent.ACTION_MOVE, y.toFloat())
        touch(list, MotionEvent.ACTION_UP, 700f)
        // The refresh count is read only after the clock moves and computeScroll runs, letting the
        // release settle first.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        list.computeScroll()
        assertEquals(1, calls.refreshes)
        assertEquals(0, calls.loads)
    }

    @Test
    fun footerPulledBackToItsHeightStillLoads() {
        val calls = Calls()
        val list = list(40, calls)
        // Position 41 lies past the 40 rows, so the list jumps to its end before the drag starts.
        list.setSelection(41)
        layout(list)
        touch(list, MotionEvent.ACTION_DOWN, 700f)
        // First drags 280 px up, from 700 to 420, pulling the footer out. Then it drags back down
        // past the down point to 900.
        for (y in 660 downTo 420 step 40) touch(list, MotionEvent.ACTION_MOVE, y.toFloat())
        for (y in 460..900 step 40) touch(list, MotionEvent.ACTION_MOVE, y.toFloat())
        // A last small move up finds the footer back at its own height.
        touch(list, MotionEvent.ACTION_MOVE, 899f)
        touch(list, MotionEvent.ACTION_UP, 899f)
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        list.computeScroll()
        assertEquals(1, calls.loads)
    }

    private class Rows(context: Activity, data: MutableList<String>?) : CommonDataAdapter<String>(context, data, intArrayOf(android.R.layout.simple_list_item_1)) {
        override fun convert(type: Int, holder: CommonViewHolder, data: String, position: Int) {
            holder.setText(android.R.id.text1, data)
        }
    }

    @Test
    fun commonDataAdapterKeepsRowsByPositionAndToleratesNoData() {
        // Positions 0 and 3 hold a and c, so removing both by index leaves b, a, a. Two of the
        // three equal a values survive, which shows removal works by position, not by value.
        val rows = Rows(activity, mutableListOf("a", "b", "a", "c", "a"))
        rows.removeIndexList(listOf(0, 3))
        assertEquals(listOf("b", "a", "a"), rows.getData())
        // A null page appends nothing and leaves the count at 3.
        rows.loadMore(null)
        assertEquals(3, rows.count)

        val list = android.widget.ListView(activity)
        list.adapter = rows
        // Only the first row is on a screen this short.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 10)
        // Row 2 is off screen, yet its data still changes at that position.
        rows.refreshItem(list, 2, "z")
        assertEquals(listOf("b", "a", "z"), rows.getData())

        // This adapter is built with only a context, so it has no data list and no layout ids.
        val empty = object : CommonDataAdapter<String>(activity) {
            override fun convert(type: Int, holder: CommonViewHolder, data: String, position: Int) {}
        }
        // With no layout ids the adapter still reports one view type. ListView needs at least one.
        assertEquals(1, empty.viewTypeCount)
        // Clearing an adapter that never had data leaves the count at zero instead of failing.
        empty.clear()
        assertEquals(0, empty.count)
    }

    @Test
    fun shortPullDoesNotRefresh() {
        val calls = Calls()
        val list = list(3, calls)
        touch(list, MotionEvent.ACTION_DOWN, 100f)
        touch(list, MotionEvent.ACTION_MOVE, 110f)
        touch(list, MotionEvent.ACTION_UP, 110f)
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        list.computeScroll()
        assertEquals(0, calls.refreshes)
    }

    @Test
    fun flingToTheEndLoadsMoreUntilThereIsNoMore() {
        val calls = Calls()
        val list = list(3, calls)
        // Attached, so that refreshComplete's delayed reset runs.
        activity.setContentView(list)
        ShadowLooper.idleMainLooper()
        fun fling() {
            // A fling that settles to idle at the end of the list is what asks for a load.
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        }
        fling()
        assertEquals(1, calls.loads)
        // A second fling while the first load is still pending does not ask again.
        fling()
        assertEquals(1, calls.loads)

        list.refreshComplete()
        // refreshComplete's reset is delayed, so 400 ms of clock and an idle looper let it run
        // before the next fling.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400))
        ShadowLooper.idleMainLooper()
        fling()
        assertEquals(2, calls.loads)

        list.refreshComplete()
        ShadowSystemClock.advanceBy(Duration.ofMillis(400))
        ShadowLooper.idleMainLooper()
        // Once setHasMore(false) is called, a fling at the end no longer loads, and no refresh
        // ever fired.
        list.setHasMore(false)
        fling()
        assertEquals(2, calls.loads)
        assertEquals(0, calls.refreshes)
    }
}
