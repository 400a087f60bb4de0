/*
 * The text-translation home screen registers TextMessageManager with the message service. It also
 * registers TranslateBroadcastReceiver for broadcasts and checks the network. Its two entries open
 * two different TextTranslateActivity classes, one for text input and one for files. release()
 * unregisters the receiver that initData() registered, so the two calls must stay paired.
 */
package com.fenrorex.t3.textTranslate

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.fenrorex.bridge.arouterservice.message.MessageManagerArouterService
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.t3.chat.base.Tip
import com.fenrorex.t3.textTranslate.text.TextMessageManager
import com.fenrorex.t3.textTranslate.text.TranslateBroadcastReceiver
import com.fenrorex.translate.text.activity.TextTranslateActivity
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.travel3.common.utils.NetUtils

/**
 * T3翻译首页
 */
class TextTranslateMainActivity : BaseActivity<IPresenter>() {
    private val receiver = TranslateBroadcastReceiver()

    override fun setContentView(): Int {
        return R.layout.t3_texttranslate_activity_main
    }

    override fun initData() {
        // TranslateInit's message callback registers TextMessageManager under this same class-name
        // key, so both registrations point at the instance from TextMessageManager.get.
        MessageManagerArouterService.registerServiceInstance(TextMessageManager::class.java.name,TextMessageManager.get(this))

        val filter = IntentFilter()
        filter.addAction("text_translate_broadcast")
        // This screen's receiver handles the "text_translate_broadcast" action until release().
        this.registerReceiver(receiver,filter)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // The ping answers through the callback, and a toast appears only when the network check
        // fails.
        NetUtils.ping(object : NetUtils.NetUtilsCallBack {
            override fun netWorkResult(isWorked: Boolean) {
                if (!isWorked) {
                    Tip.showToast(this@TextTranslateMainActivity,resources.getString(R.string.t3_texttranslate_network))
                }
            }
        })
        findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.t3_texttranslate_text)
        // The left header area closes the screen.
        findViewById<LinearLayout>(R.id.ll_left).setOnClickListener {
            finish()
        }

    }

    override fun initEvent() {
        findViewById<LinearLayout>(R.id.ll_text_input).setOnClickListener {
            // The text-input button opens TextTranslateActivity from
            // com.fenrorex.translate.text.activity. The file button opens the local one in the text
            // package, written out in full to tell them apart.
            startActivity(Intent(this,TextTranslateActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.ll_file).setOnClickListener {
            startActivity(Intent(this,com.fenrorex.t3.textTranslate.text.TextTranslateActivity::class.java))
        }
    }

    override fun initPresenter(): IPresenter? {
        return null
    }

    override fun refresh() {
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun pause() {
    }

    override fun release() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so this relies on initData() having run.
        unregisterReceiver(receiver)
    }

    companion object {
        var state = false
    }

}
