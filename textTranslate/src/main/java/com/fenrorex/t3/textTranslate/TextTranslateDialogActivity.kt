/*
 * Shows a dialog-style activity with Cancel and OK buttons. initData sizes the window according to
 * the build flavor, and initViews stops a tap outside the window from closing it. Cancel sends a
 * request through TextMessageManager and closes. OK closes and opens TextTranslateContentActivity,
 * passing it the values held in TranslateBroadcastReceiver's shared fields. Both buttons clear the
 * shared isShow flag.
 */
package com.fenrorex.t3.textTranslate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.t3.textTranslate.text.TextMessageManager
import com.fenrorex.t3.textTranslate.text.TextTranslateContentActivity
import com.fenrorex.t3.textTranslate.text.TranslateBroadcastReceiver
import com.fenrorex.travel3.common.mvp.IPresenter

class TextTranslateDialogActivity : BaseActivity<IPresenter>() {

    override fun setContentView(): Int {
        return R.layout.t3_texttranslate_view_translates_dialog
    }

    /**
     * The two named flavors get a width and height given in dp and converted to pixels. Every
     * other flavor takes its width from a dimension resource and lets the height wrap the content.
     */
    override fun initData() {
        // Dialog size depends on the build flavor
        if (BuildConfig.FLAVOR == "ebook_texttranslate") {
            val lp = window.attributes
            lp.width = dip2px(this, 400f)
            lp.height = dip2px(this, 265f)
            window.attributes = lp
        } else if (BuildConfig.FLAVOR == "education_texttranslate") {
            val lp = window.attributes
            lp.width = dip2px(this, 300f)
            lp.height = dip2px(this, 205f)
            window.attributes = lp

        } else {
            val lp = window.attributes
            // getDimension returns pixels as a float, and toInt truncates it.
            lp.width = resources.getDimension(R.dimen.common_module_400px).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = lp
        }
    }

    override fun initViews(savedInstanceState: Bundle?) {
        setFinishOnTouchOutside(false)
    }

    override fun initPresenter(): IPresenter? {
        return null
    }

    override fun initEvent() {

        findViewById<Button>(R.id.btn_cancel)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Before closing, Cancel makes this request through the TextMessageManager
                // obtained for this activity.
                TextMessageManager.get(this@TextTranslateDialogActivity).requestLoad("5")
                isShow = false
                finish()
            }
        })
        findViewById<Button>(R.id.btn_ok)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                isShow = false
                finish()
                // The extras are read from TranslateBroadcastReceiver's static fields at click
                // time, so they carry whatever values were stored there last.
                val toIntent = Intent(this@TextTranslateDialogActivity, TextTranslateContentActivity::class.java)
                toIntent.putExtra("data1", TranslateBroadcastReceiver.data)
                toIntent.putExtra("sourceLanguageId1", TranslateBroadcastReceiver.sourceLanguageId)
                toIntent.putExtra("targetLanguageId1", TranslateBroadcastReceiver.targetLanguageId)
                toIntent.putExtra("sourceStr1", TranslateBroadcastReceiver.sourceStr)
                toIntent.putExtra("fileName", TranslateBroadcastReceiver.fileName)
                startActivity(toIntent)
                finish()
            }
        })
    }

    override fun pause() {
    }

    override fun refresh() {
    }

    override fun release() {
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 400 dp at density 2.0
     * gives 800.5, which becomes 800.
     */
    fun dip2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    companion object {
        /**
         * Kept in the companion object, so the flag is shared by all instances of this activity
         * rather than held per dialog.
         */
        var isShow = false
    }
}
