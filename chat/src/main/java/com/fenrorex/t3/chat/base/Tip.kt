package com.fenrorex.t3.chat.base

import android.content.Context
import android.text.TextUtils
import android.widget.Toast

/**
 * Shares one Toast, so a new message replaces the shown text instead of queuing another toast.
 */
object Tip {

    private var toast: Toast? = null
    private var oldMsg: String? = null
    private var oneTime: Long = 0
    private var twoTime: Long = 0

    fun showToast(context: Context, message: String) {
        // Empty or null-like empty messages show nothing.
        if (TextUtils.isEmpty(message)) {
            return
        }
        if (toast == null) {
            if (TextUtils.isEmpty(message)) {
                return
            }
            // The first message is not stored in oldMsg, so a repeat of it goes through the
            // setText branch.
            // The application context, so the shared Toast keeps no screen alive.
            toast = Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT)
            toast!!.show()
            oneTime = System.currentTimeMillis()
        } else {
            twoTime = System.currentTimeMillis()
            if (message == oldMsg) {
                if (twoTime - oneTime > 0L) {
                    toast!!.show()
                }
            } else {
                oldMsg = message
                toast!!.setText(message)
                toast!!.show()
            }
        }
        // On the first call twoTime is still 0, so oneTime is reset to 0 here.
        oneTime = twoTime
    }
}
