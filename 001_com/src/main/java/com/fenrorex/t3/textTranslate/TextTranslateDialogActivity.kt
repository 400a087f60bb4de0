/*
 * A dialog-style activity asks the user to confirm opening a translation result, and it never
 * closes when the user touches outside it. OK reads the latest values from
 * TranslateBroadcastReceiver's shared fields, puts them into an Intent and starts
 * TextTranslateContentActivity. Cancel sends requestLoad("5") to TextMessageManager and closes.
 * Both buttons clear the shared isShow flag before finishing.
 */
package com.fenrorex.t3.textTranslate

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.fenrorex.t3.textTranslate.base.BaseActivity
import com.fenrorex.t3.textTranslate.text.TextMessageManager
import com.fenrorex.t3.textTranslate.text.TextTranslateContentActivity
import com.fenrorex.t3.textTranslate.text.TranslateBroadcastReceiver
import com.fenrorex.travel3.common.mvp.IPresenter

class TextTranslateDialogActivity : BaseActivity<IPresenter>() {

    override fun setContentView(): Int {
        return R.layout.t3_texttranslate_view_translates_dialog
    }

    override fun initData() {
        // The two literals compared here are different, and so are the two in the next branch, so
        // the window always takes the 400px by 236px dimens from the last branch.
        if ("t3_texttranslate" == "ebook_texttranslate") {
            val lp = window.attributes
            lp.width = resources.getDimension(R.dimen.common_module_800px).toInt()
            lp.height = resources.getDimension(R.dimen.common_module_510px).toInt()
            window.attributes = lp
        }else if("t3_texttranslate" =="education_texttranslate") {
            val lp = window.attributes
            lp.width = resources.getDimension(R.dimen.common_module_600px).toInt()
            lp.height = resources.getDimension(R.dimen.common_module_410px).toInt()
            window.attributes = lp
        }else {
            val lp = window.attributes
            lp.width = resources.getDimension(R.dimen.common_module_400px).toInt()
            lp.height = resources.getDimension(R.dimen.common_module_236px).toInt()
            window.attributes = lp
        }
    }

    override fun initViews(savedInstanceState: Bundle?) {

        // The dialog can only be closed through one of its two buttons.
        setFinishOnTouchOutside(false)

    }

    override fun initEvent() {
        // Both lookups are nullable and use safe calls, so a layout without either button just
        // leaves that action unbound.
        val cancel : Button? = findViewById(R.id.btn_cancel)
        cancel?.setOnClickListener {
            // Only cancel sends this request, before it closes, and OK does not.
            TextMessageManager.get(this).requestLoad("5")
            isShow = false
            finish()
        }
        val ok : Button? = findViewById(R.id.btn_ok)
        ok?.setOnClickListener {
            isShow = false
            finish()
            // The extras are read from TranslateBroadcastReceiver's static fields when the button
            // is clicked, so they carry whatever the receiver stored last. Every key ends in "1"
            // except "fileName".
            val intent = Intent(this@TextTranslateDialogActivity,TextTranslateContentActivity::class.java)
            intent.putExtra("data1",TranslateBroadcastReceiver.data)
            intent.putExtra("sourceLanguageId1",TranslateBroadcastReceiver.sourceLanguageId)
            intent.putExtra("targetLanguageId1",TranslateBroadcastReceiver.targetLanguageId)
            intent.putExtra("sourceStr1",TranslateBroadcastReceiver.sourceStr)
            intent.putExtra("fileName",TranslateBroadcastReceiver.fileName)
            startActivity(intent)
            finish()

        }
    }

    override fun initPresenter(): IPresenter? {
        return null
    }

    override fun refresh() {
    }

    override fun pause() {
    }

    override fun release() {
    }

    companion object {
        /**
         * The flag is shared by every instance of this activity, and both buttons set it to false.
         */
        var isShow = false
    }

}
