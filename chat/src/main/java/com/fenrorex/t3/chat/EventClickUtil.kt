package com.fenrorex.t3.chat

import android.os.SystemClock

/**
 * Debounces taps: isFastClick() is true when the tap is allowed, that is when at least
 * MIN_DELAY_MILLIS have passed since the last allowed one.
 */
object EventClickUtil {
    private const val MIN_DELAY_MILLIS = 500L
    private var lastClickTime: Long? = null

    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTime
        // A blocked tap does not move lastClickTime. With taps at 0, 400 and 800 ms, the first and
        // third pass and the second is dropped.
        if (last != null && now - last < MIN_DELAY_MILLIS) {
            return false
        }
        lastClickTime = now
        return true
    }
}
