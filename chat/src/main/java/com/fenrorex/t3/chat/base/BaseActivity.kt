package com.fenrorex.t3.chat.base

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.KeyEvent
import android.view.View
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.travel3.common.utils.Device

/**
 * Base screen of both apps: onCreate sets the layout from setContentView(), then runs
 * initPresenter, initData, initViews and initEvent; pause, refresh and release follow onPause,
 * onResume and onDestroy. The device's keys A and B going down call onTouchAClick and
 * onTouchBClick, and either key going up calls onTouchCancel.
 */
abstract class BaseActivity<P : IPresenter> : FragmentActivity() {
    protected var presenter: P? = null
    protected var isCancelConvDialog = true

    abstract fun setContentView(): Int
    abstract fun initPresenter(): P?
    abstract fun initData()
    abstract fun initViews(savedInstanceState: Bundle?)
    abstract fun initEvent()
    abstract fun pause()
    abstract fun refresh()
    abstract fun release()

    open fun showLoading() {}
    open fun hideLoading() {}
    open fun onTouchAClick() {}
    open fun onTouchBClick() {}
    open fun onTouchCancel() {}

    fun setIsCancelConvDialog(isCancel: Boolean) {
        isCancelConvDialog = isCancel
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View?> f(id: Int): T = findViewById<View>(id) as T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before any init step, so f() already finds views in initData and
        // initViews.
        setContentView(setContentView())
        presenter = initPresenter()
        initData()
        initViews(savedInstanceState)
        initEvent()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val device = Device.build()
        if (keyCode != device.KEY_A_CODE && keyCode != device.KEY_B_CODE) {
            return super.onKeyDown(keyCode, event)
        }
        // A held key repeats its down event; only the first one starts a press.
        if (event.repeatCount == 0) {
            if (keyCode == device.KEY_A_CODE) onTouchAClick() else onTouchBClick()
        }
        // A and B downs are consumed, repeats included, so the framework never acts on these keys.
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val device = Device.build()
        if (keyCode == device.KEY_A_CODE || keyCode == device.KEY_B_CODE) {
            // Fires on the release of either key and keeps no record of which key went down.
            onTouchCancel()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }
}
