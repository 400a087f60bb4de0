/*
 * Relays speech recognition, translation and synthesis events from the online chat engine into an
 * OnlineChatFragment by changing the fragment's fields directly. The fragment's entity field holds
 * the message currently being built. Recognition results create it lazily and grow its sourceMsg
 * from realData plus interim, translation fills targetMsg, and synthesis sets audio and playing.
 * Most callbacks first dismiss the dialog, stop the animation, and cancel and clear the timer.
 * List changes go through the fragment's adapter, with view work run on the UI thread or posted to
 * the refresh view.
 */
package com.fenrorex.t3.chat.online

import com.fenrorex.chat.common.entity.TranslateResult
import com.fenrorex.chat.online.inter.IChatOnlineCallback
import com.fenrorex.model.ai.recognizer.InterimResult
import com.fenrorex.model.ai.recognizer.RecognizerReply
import com.fenrorex.model.ai.synthesis.SynthesisReply
import com.fenrorex.mifi.ucloudlink.util.Logger
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.t3.chat.entity.ChatMsgEntity

/**
 * Holds no state of its own, so every callback, whatever the order they arrive in, reads and
 * writes the same fragment fields entity, realData and interim.
 */
class OnlineChatFragmentCallback(private val fragment: OnlineChatFragment) : IChatOnlineCallback{
    override fun onSynthesisResult(result: SynthesisReply?, synthesisText: String?) {
        fragment.dialog?.dismiss()
        fragment.stopAnim()
        fragment.timer?.cancel()
        fragment.timer = null
        // Without a message in progress the reply is dropped, but the dialog, animation and timer
        // are still cleaned up first.
        if (fragment.entity == null) {
            return
        }
        fragment.entity?.audio = result?.audioPath
        fragment.entity?.playing = true
    }

    override fun onTranslateError(code: Int, subCode: Int) {
        fragment.dialog?.dismiss()
        fragment.stopAnim()
        fragment.timer?.cancel()
        fragment.timer = null
        // The failed message is removed from the list and its translate flag cleared; recording is
        // reset only when an entity exists.
        fragment.entity?.apply {
            fragment.adapter?.remove(this)
            translate = false
            fragment.activity?.runOnUiThread { fragment.recording = false }
        }
    }

    override fun onSynthesisSpeakFinish(code: Int) {
        fragment.dialog?.dismiss()
        fragment.stopAnim()
        fragment.timer?.cancel()
        fragment.timer = null
        fragment.activity?.runOnUiThread {
            fragment.adapter!!.notifyDataSetChanged()//!!! refresh
        }

    }

    override fun onNoNetwork() {
        fragment.dialog?.dismiss()
        fragment.stopAnim()
        fragment.timer?.cancel()
        fragment.timer = null
    }

    override fun onNoStorage() {
        fragment.dialog?.dismiss()
        fragment.stopAnim()
        fragment.timer?.cancel()
        fragment.timer = null
    }
    override fun onRecognitionInterimResult(interimResult: InterimResult?) {
        LogUtils.d("onRecognitionInterimResult---->" + interimResult!!.resultText + "    " + interimResult.sessionId)
        //NO.1ENTITY is null
        if (fragment.entity == null && !interimResult.resultText.isNullOrEmpty()) {
            fragment.entity = ChatMsgEntity()
            fragment.entity?.apply {
                aLanguage = fragment.chatModel?.property?.aLanguage?.id
                bLanguage = fragment.chatModel?.property?.bLanguage?.id
                time = System.currentTimeMillis().toString()
                id = interimResult.sessionId.toString()
                mySelf = fragment.currentKey == 0//扮演的是A 翻译的时候就是A的语言
                fragment.interim = interimResult.resultText ?: ""
                sourceMsg = fragment.realData + fragment.interim
                fragment.activity?.runOnUiThread {
                    Logger.i("zqw onRecognitionInterimResult current listview items:" + fragment.adapter?.count)
                    // Adding and scrolling are posted to the refresh view so they run in order
                    // there; the scroll targets the last row, the one just added.
                    fragment.refresh?.post {
                        fragment.adapter?.add(fragment.entity!!)
                        fragment.refresh?.smoothScrollToPosition(fragment.adapter?.count!! - 1)
                    }
                }
            }
            return
        }
        if (fragment.entity == null) {
            return
        }
        // Each later partial replaces interim rather than appending to it, so only the newest
        // partial follows realData; the row is then redrawn in place at the entity's current
        // index.
        fragment.interim = interimResult.resultText ?: ""
        fragment.entity?.sourceMsg = fragment.realData + fragment.interim
        fragment.adapter?.refreshItem(fragment.refresh!!, fragment.adapter?.getItemIndex(fragment.entity!!)!!, fragment.entity!!)
    }

    override fun onRecognitionResult(reply: RecognizerReply?) {
        // Final text is appended to realData before any entity check, so it accumulates even when
        // no message row exists yet; null or empty text adds nothing.
        fragment.realData += reply?.text ?: ""
        if (fragment.entity == null && !reply?.text.isNullOrEmpty()) {
            fragment.entity = ChatMsgEntity()
            fragment.entity?.apply {
                aLanguage = fragment.chatModel?.property?.aLanguage?.id
                bLanguage = fragment.chatModel?.property?.bLanguage?.id
                time = System.currentTimeMillis().toString()
                id = reply?.session.toString()
                mySelf = fragment.currentKey == 0
                sourceMsg = fragment.realData + fragment.interim
                fragment.activity?.runOnUiThread {
                    fragment.adapter?.refreshItem(fragment.refresh!!, fragment.adapter?.getItemIndex(fragment.entity!!)!!, fragment.entity!!)
                    Logger.i("zqw onRecognitionResult current listview items:" + fragment.adapter?.count)
                    fragment.refresh?.post {
                        fragment.adapter?.add(fragment.entity!!)
                        fragment.refresh?.smoothScrollToPosition(fragment.adapter?.count!! - 1)
                    }
                }
            }
            return
        }

        LogUtils.d("onRecognitionResult---->" + reply?.text)
        if (fragment.entity == null) {
            return
        }
        // Clearing interim leaves the row showing only finalized text, so "Hello wor" becomes
        // realData "Hello world" once the final result lands.
        fragment.interim = ""
        fragment.activity?.runOnUiThread { }
        fragment.entity?.sourceMsg = fragment.realData
        fragment.adapter?.refreshItem(fragment.refresh!!, fragment.adapter?.getItemIndex(fragment.entity!!)!!, fragment.entity!!)
    }

    override fun onTranslateResult(result: TranslateResult?) {
        // realData is reset as soon as any translation arrives, so the next recognition starts
        // from empty text even when this result is then dropped for lack of an entity.
        fragment.realData = ""
        LogUtils.d("onTranslateResult---->" + result!!.reply.resultText)
        fragment.dialog?.dismiss()
        fragment.stopAnim()
        fragment.timer?.cancel()
        fragment.timer = null
        //todo 语音翻译可能并没有entity
        if (fragment.entity == null) {
            return
        }
        fragment.entity?.targetMsg = result.reply?.resultText
        // Only when clickPosition is -1 is the list scrolled and the row redrawn; otherwise
        // targetMsg is stored without a redraw here.
        if (fragment.clickPosition == -1) {
            fragment.activity!!.runOnUiThread {
                Logger.i("zqw onTranslateResult current listview items:" + fragment.adapter?.count)
                fragment.refresh?.post{
                    fragment.refresh?.smoothScrollToPosition(fragment.adapter?.count!! - 1)
                }
                // Rechecked inside the UI block because entity may change between posting this
                // block and its running.
                if (fragment.entity == null) {
                    return@runOnUiThread
                }
                fragment.adapter?.refreshItem(fragment.refresh!!, fragment.adapter?.getItemIndex(fragment.entity!!)!!, fragment.entity!!)
            }
        }
    }

    /**
     * 语音识别外部错误回调 怎么区分是哪个语言识别的错误
     */
    override fun onRecognitionError(code: Int) {
        // On recognition failure the partial message row is removed and all playback stopped;
        // resetAudio then runs on the UI thread whether or not a message existed.
        fragment.entity?.let {
            fragment.adapter?.remove(it)
            fragment.chatModel?.stopAllPlay()
        }
        fragment.timer?.cancel()
        fragment.timer = null
        fragment.activity?.runOnUiThread {
            fragment.resetAudio()
        }
    }

    override fun onRecognitionEncodeFile(path: String?) {
        fragment.dialog?.dismiss()
        fragment.stopAnim()
        fragment.timer?.cancel()
        fragment.timer = null
    }

    override fun onSynthesisSpeakError(code: Int, subCode: Int) {
        fragment.dialog?.dismiss()
        fragment.stopAnim()
        fragment.timer?.cancel()
        fragment.timer = null

        //todo 语音识别遇到网络问题后遇到网络问题后播放按钮不能切换
        if (fragment.entity == null) {
            return
        }
        // playing is cleared and the list redrawn together on the UI thread so the row's play
        // control shows the stopped state.
        fragment.activity?.runOnUiThread {
            fragment.entity?.playing = false
            fragment.adapter!!.notifyDataSetChanged()//!!! refresh
        }
    }

    override fun onSynthesisSpeakStart(code: Int) {
        if (fragment.entity == null) {
            return
        }
        if (fragment.entity!!.targetMsg.isNullOrEmpty()){

        }else{
            // playing is set only when the message already has translated text to speak.
            fragment.entity!!.playing = true
            fragment.activity?.runOnUiThread {
                fragment.adapter!!.notifyDataSetChanged()//!!! refresh
            }
        }
    }
}
