/*
 * Wraps android.util.Log behind one shared debug switch. Every i, d, v, e and w call funnels into
 * check with a type code, which logs only while isDebug is true, its starting value. A null tag,
 * which the one-argument overloads always pass, becomes this object's simple class name.
 */
package com.fenrorex.t3.chat.base

import android.util.Log

object LogUtils {
    private val TAG = LogUtils::class.java.simpleName
    /**
     * 是否为调试模式
     *
     * @return true 是，false 否
     */
    private var isDebug = true

    fun isDebug(): Boolean {
        return isDebug
    }

    /**
     * 设置调试模式
     *
     * @param isDebug true 是，false 否
     */
    fun setDebug(isDebug: Boolean) {
        // The flag lives in the object, so turning it off silences logging through this helper for
        // every caller in the process.
        LogUtils.isDebug = isDebug
    }


    /**
     * 以信息的形式输出
     */
    fun i(tag: String?, message: String) {
        check(tag, message, 0)
    }


    /**
     * 以调试的形式输出
     */
    fun d(tag: String?, message: String) {
        check(tag, message, 1)
    }

    /**
     * 以冗余的形式输出
     */
    fun v(tag: String?, message: String) {
        check(tag, message, 3)
    }


    /**
     * 以错误的形式输出
     */
    fun e(tag: String?, message: String) {
        check(tag, message, 2)
    }

    /**
     * 以警告的形式输出
     */
    fun w(tag: String?, message: String) {
        check(tag, message, 4)
    }

    fun i(message: String) {
        i(null, message)
    }

    fun d(message: String) {
        d(null, message)
    }

    fun e(message: String) {
        e(null, message)
    }

    fun v(message: String) {
        v(null, message)
    }

    fun w(message: String) {
        w(null, message)
    }

    /**
     * 检测并输出内容
     *
     * @param tag     输出标记
     * @param message 输出内容
     * @param type    输出类型
     */
    private fun check(tag: String?, message: String, type: Int) {
        // Shadows the parameter so a null tag can be replaced below.
        var tag = tag
        if (isDebug) {
            if (tag == null) {
                tag = TAG
            }
            // The codes map as 0 info, 1 debug, 2 error, 3 verbose and 4 warn; any other code logs
            // nothing.
            when (type) {
                0 -> Log.i(tag, message)
                1 -> Log.d(tag, message)
                2 -> Log.e(tag, message)
                3 -> Log.v(tag, message)
                4 -> Log.w(tag, message)
            }
        }
    }
}
