/*
 * Extends ViewPager with one flag. When the flag is off, the pager neither intercepts nor handles
 * touches, so swiping between pages stops while child views still get their events.
 */
package com.fenrorex.t3.chat.base

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * ViewPager whose swiping can be turned off with setCanScroll(false).
 */
class IViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    private var enabled = true

    fun setCanScroll(isCanScroll: Boolean) {
        enabled = isCanScroll
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (enabled) {
            super.onTouchEvent(event)
        } else false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (enabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    /**
     * Both branches pass the event on, so dispatch is never blocked; the flag acts only in the two
     * methods above.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return if (enabled) {
            super.dispatchTouchEvent(event)
        } else {
            super.dispatchTouchEvent(event)
        }
    }
}
