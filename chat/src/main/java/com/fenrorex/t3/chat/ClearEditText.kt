/*
 * Shows a clear drawable in the end slot only while the field holds text. A TextWatcher toggles
 * the drawable after every change. onTouchEvent treats a finger lifted over the right padding
 * strip as a tap on that drawable.
 */
package com.fenrorex.t3.chat

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText

/**
 * An EditText with a clear button at its end, shown while there is text; a tap on it empties the
 * text.
 */
class ClearEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    private val clear = ContextCompat.getDrawable(context, R.drawable.t3_chat_ic_clear)

    init {
        showClear(false)
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                showClear(!s.isNullOrEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun showClear(show: Boolean) {
        setCompoundDrawablesWithIntrinsicBounds(null, null, if (show) clear else null, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Index 2 of compoundDrawables is the right drawable, so a lift counts only while the
        // button shows. totalPaddingRight covers the drawable plus its padding, so the hit strip
        // is measured from the right edge. For example, with width 300 and totalPaddingRight 48,
        // any x from 252 up is a hit.
        if (event.action == MotionEvent.ACTION_UP && compoundDrawables[2] != null &&
                event.x >= width - totalPaddingRight) {
            // Emptying the text fires the watcher, which hides the button again. Returning true
            // keeps this lift away from EditText's own touch handling.
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}
