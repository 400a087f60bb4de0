/*
 * Runs a two-party online speech translation chat screen: the host activity forwards side A and
 * side B key presses, key release, typed text and back or cancel events, and this fragment drives
 * a ChatOnlineModel for recognition, translation and speech synthesis while showing messages in a
 * ListView. The steps share mutable state: entity is the one message currently being recognized,
 * translated or spoken, currentKey records which side is talking, and clickPosition separates a
 * new message (-1) from a tapped one being replayed. Pressing a key starts recognition, interim
 * results build the bubble, and releasing the key shows a spinning dialog and a timeout timer. The
 * model callbacks then fill in the translation or audio and clear the dialog, the animation and
 * the timer. initData must run before the key handlers, as it builds both the model and the
 * dialog.
 */
package com.fenrorex.t3.chat.online

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import com.fenrorex.chat.common.entity.TranslateResult
import com.fenrorex.chat.online.ChatOnlineConstants
import com.fenrorex.chat.online.inter.IChatOnlineCallback
import com.fenrorex.chat.online.model.ChatOnlineModel
import com.fenrorex.chat.online.utils.FileUtils
import com.fenrorex.model.ai.recognizer.InterimResult
import com.fenrorex.model.ai.recognizer.RecognizerReply
import com.fenrorex.model.ai.synthesis.SynthesisReply
import com.fenrorex.t3.chat.EventClickUtil
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.T3ChatApplication
import com.fenrorex.t3.chat.T3ChatMainActivity
import com.fenrorex.t3.chat.base.BaseFragment
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.t3.chat.base.Tip
import com.fenrorex.t3.chat.entity.ChatMsgEntity
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.translate.TransRequest
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.NetworkUtils
import java.util.Timer
import java.util.TimerTask

class OnlineChatFragment : BaseFragment<IPresenter>(),T3ChatMainActivity.OnKeyTouchListener {
    companion object {
        private var onlineFragment: OnlineChatFragment? = null
        /**
         * Creates the fragment lazily on first request and keeps returning that same object until
         * release() sets the field back to null.
         */
        private fun getOnlineFragment(): OnlineChatFragment? {
            if (onlineFragment == null) {
                onlineFragment = OnlineChatFragment()
            }
            return onlineFragment
        }

        private fun setOnlineFragment(onlineFragment: OnlineChatFragment?) {
            Companion.onlineFragment = onlineFragment
        }

        /**
         * The non-null assertion holds because getOnlineFragment() creates an instance whenever
         * the field is null.
         */
        fun getInstance():OnlineChatFragment{
            return getOnlineFragment()!!
        }
    }

    internal var chatModel: ChatOnlineModel? = null                                          // 在线对话模型

    internal var refresh: ListView? = null                                                  // 列表视图
    internal var adapter: OnlineChatAdapter? = null                                            // 列表适配器

    internal var activity: T3ChatMainActivity? = null                                             // 宿主Activity
    /**
     * The single message that the current recognition, translation or playback belongs to; every
     * model callback reads or updates this one object.
     */
    internal var entity: ChatMsgEntity? = null                                                    // Item实体

    /**
     * Set to 0 by onTouchA and 1 by onTouchB, and reset to -1 by onBack; it decides which side a
     * newly recognized message is drawn on.
     */
    internal var currentKey: Int = -1                                                       // 当前按下的语言
    internal var clickPosition = -1                                                         // 点击的消息位置

    internal var dialog: Dialog? = null                                                      //弹框
    internal var timer: Timer? = null
    private var isClick: Boolean = false                                                //是否点击
    /**
     * Holds the latest partial recognition text, which replaces the previous partial text rather
     * than adding to it.
     */
    var interim: String = ""
    private var onlineCallback: IChatOnlineCallback? = null
    private var isTextTranslate = false
    private var editContent: String = ""
    private var data = ArrayList<ChatMsgEntity>()
    /**
     * Text placed before the interim text in a message's source; each translation result clears
     * it.
     */
    var realData: String = ""

    override fun onTextTranslate(msg: String, srcLanguage: Language, targetLanguage: Language) {
        if(msg.isEmpty()) return
        chatModel?.stopAllPlay()
        entity = ChatMsgEntity()
        entity?.aLanguage = srcLanguage.id
        entity?.bLanguage = targetLanguage.id
        entity?.isMySelf = true

        // Setting clickPosition to -1 marks this as a new message rather than a reply of a tapped
        // item. onTranslateResult only scrolls and refreshes the list in that case.
        clickPosition = -1
        editContent = msg
        isTextTranslate = true

        // Request ids continue from the id of the last list item. For example, if the last item
        // has id "7", the request and the new bubble both get id 8. An empty list starts at 1.
        var idx = 0
        if ((adapter?.count ?: 0) > 0) {
            idx = adapter!!.getItem(adapter!!.count - 1).id!!.toInt()
        }
        var translateRequest = TransRequest(idx+1,srcLanguage,targetLanguage, msg)
        // The typed message joins the list under the request id, so the translation finds its bubble.
        entity?.id = (idx + 1).toString()
        entity?.sourceMsg = msg
        adapter?.add(entity!!)
        chatModel?.startTranslateSingle(translateRequest)
        dialog?.show()
        showAnim()
    }

    /**
     * The cast requires the host to be T3ChatMainActivity; any other host makes it throw a
     * ClassCastException.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.activity = context as T3ChatMainActivity
    }

    override fun onDetach() {
        super.onDetach()
        this.activity = null
    }

    override fun setContentView(): Int {
        return R.layout.t3_chat_fragment_online
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // The adapter is built on the fragment's own data list, so onBack clears both the adapter
        // and that list.
        adapter = OnlineChatAdapter(activity!!, data)
        refresh = f(R.id.refresh) as ListView?
        refresh?.adapter = adapter
    }

    /**
     * Stops playback, recognition, synthesis and translation, so no engine keeps running or
     * calling back while the page is paused.
     */
    override fun onPause() {
        super.onPause()
        chatModel?.stopAllPlay()
        chatModel?.stopRecognition()
        chatModel?.stopSynthesis()
        chatModel?.stopTranslate()
    }

    override fun initEvent() {
        refresh?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Replaying needs the online synthesis, so a tap with no network only shows a
                // toast.
                if (!NetworkUtils.hasNetwork(activity!!.applicationContext)) {
                    Tip.showToast(activity!!, resources.getString(R.string.t3_chat_network_error))
                    return
                }
                entity = parent.adapter.getItem(position) as ChatMsgEntity
                // EventClickUtil.isFastClick() gates repeated taps. Items missing either the source or
                // the target text are not replayed.
                if (EventClickUtil.isFastClick()) {
                    if (entity != null) {
                        if (entity?.sourceMsg.isNullOrEmpty()) {
                            return
                        }
                    }
                    if (entity != null) {
                        if (entity?.targetMsg.isNullOrEmpty()) {
                            return
                        }
                    }
                    clickPosition = position
                    chatModel?.stopAllPlay()
                    // The item's own flag picks both the file name and the voice language. A
                    // message from this side is spoken in its bLanguage, and a message from the
                    // other side in its aLanguage. Both cases speak targetMsg under the item's
                    // numeric id.
                    if (entity?.isMySelf!!) {
                        var audioFileName = FileUtils.generateConAFileName() + "_" + ChatOnlineConstants.audio_suffix
                        audioFileName = FileUtils.getConvTempPath(audioFileName)
                        chatModel?.startSynthesis(entity!!.id!!.toInt(), audioFileName, ConfigUtils.getLanguage(activity!!, entity!!.bLanguage!!), entity!!.targetMsg)
                    } else {
                        var audioFileName = FileUtils.generateConBFileName() + "_" + ChatOnlineConstants.audio_suffix
                        audioFileName = FileUtils.getConvTempPath(audioFileName)
                        chatModel?.startSynthesis(entity!!.id!!.toInt(), audioFileName, ConfigUtils.getLanguage(activity!!, entity!!.aLanguage!!), entity!!.targetMsg)
                    }
                    // Stops any other row's playing animation before this row is marked as playing
                    // and redrawn.
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            adapter?.stopAnim()
                            entity?.playing = true
                            adapter?.refreshItem(refresh!!, position, entity!!)
                        }
                    })
                }

            }
        }
    }

     override fun initData(savedInstanceState: Bundle?) {
        // The loading dialog with its rotating image is shown while a result is awaited; every
        // result and error path dismisses it.
        dialog = Dialog(activity, R.style.Base_Theme_AppCompat_Dialog)
        dialog?.setContentView(R.layout.t3_chat_view_loading)
        dialog?.setCanceledOnTouchOutside(true)

        image = dialog?.findViewById<ImageView>(R.id.iv)

        onlineCallback = object : IChatOnlineCallback {
            // The final recognition text replaces the entity's source text, and the timeout timer
            // starts again while the translation is awaited.
            override fun onRecognitionResult(reply: RecognizerReply?) {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        // 开始Timer
                        startTimer()
                    }
                })
                entity?.sourceMsg = reply?.text
            }

            override fun onRecognitionInterimResult(interimResult: InterimResult?) {
                // The list changes below: a result that comes on the engine's thread is handed to the UI thread.
                if (Looper.myLooper() != Looper.getMainLooper()) { activity?.runOnUiThread { onRecognitionInterimResult(interimResult) }; return }
                LogUtils.d("onRecognitionInterimResult---->" + interimResult!!.resultText.toString() + "    " + interimResult!!.sessionId)
                // Only the first non-empty partial result after a key press creates a bubble. It
                // uses the session id as its id, the model's current A and B languages, and the
                // current time.
                if (entity == null && !interimResult.resultText.isNullOrEmpty()) {
                    entity = ChatMsgEntity()
                    entity?.aLanguage = chatModel?.property?.aLanguage?.id
                    entity?.bLanguage = chatModel?.property?.bLanguage?.id
                    entity?.time = System.currentTimeMillis().toString()
                    entity?.id = interimResult.sessionId.toString()
                    // Key 0 (side A) marks the message as this user's; key 1 and any other value
                    // mark it as the other party's.
                    entity?.isMySelf = when (currentKey) {
                        0 -> true
                        1 -> false
                        else -> false
                    }
                    interim = interimResult.resultText ?: ""
                    entity?.sourceMsg = realData  + interim
                    adapter?.add(entity!!)
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            refresh?.setSelection(adapter!!.count)
                        }
                    })
                } else {
                    // Later partial results only rewrite the existing bubble, which is found by
                    // its index in the adapter; a null entity means there is no bubble to update.
                    if (entity == null) return
                    interim = interimResult.resultText ?: ""
                    entity?.sourceMsg = realData  + interim
                    adapter?.refreshItem(refresh!!, adapter!!.getItemIndex(entity!!), entity!!)
                }
            }

            override fun onRecognitionError(code: Int) {
                // The list changes below: a result that comes on the engine's thread is handed to the UI thread.
                if (Looper.myLooper() != Looper.getMainLooper()) { activity?.runOnUiThread { onRecognitionError(code) }; return }
                // A failed recognition removes its partially built bubble, so no message without a
                // translation stays in the list.
                if (entity != null) {
                    adapter?.remove(entity!!)
                    chatModel?.stopAllPlay()
                }
                timer?.cancel()
                timer = null
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        dialog?.dismiss()
                        stopAnim()
                        Tip.showToast(activity!!, resources.getString(R.string.t3_chat_rec_error))
                    }
                })
            }

            override fun onTranslateResult(result: TranslateResult?) {
                // Ends the waiting state before the entity check, so the dialog and timer are
                // cleared even when no message is pending.
                realData = ""
                LogUtils.d("onTranslateResult---->" + result!!.getReply().getResultText())
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                if (entity == null) return
                val reply = result.reply
                entity?.targetMsg = reply?.resultText
                // Only a new message (clickPosition -1) scrolls to the end and redraws its row. A
                // tapped item already has its translation and is only being replayed.
                if (clickPosition == -1) {
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            refresh?.setSelection(adapter!!.count)
                            if (entity == null) return
                            adapter?.refreshItem(refresh!!, adapter!!.getItemIndex(entity!!), entity!!)
                        }
                    })
                }
            }

            override fun onTranslateError(code: Int, subCode: Int) {
                // The list changes below: a result that comes on the engine's thread is handed to the UI thread.
                if (Looper.myLooper() != Looper.getMainLooper()) { activity?.runOnUiThread { onTranslateError(code, subCode) }; return }
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                // On failure the untranslated bubble is removed and the entity is marked as not
                // translated before the error toast.
                if (entity == null) return
                adapter?.remove(entity!!)
                entity?.translate = false
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        Tip.showToast(activity!!, resources.getString(R.string.t3_chat_translate_error))
                    }
                })
            }

            override fun onSynthesisResult(result: SynthesisReply?, synthesisText: String?) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                if (entity == null) return
                // Stores the synthesized audio path on the current message so the adapter can play
                // it and show it as playing.
                entity?.audio = result?.audioPath
                entity?.playing = true
            }

            override fun onSynthesisSpeakError(code: Int, subCode: Int) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                if (entity == null) return
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        adapter?.stopAnim()
                    }
                })
            }

            // A message with no translated text is not marked as playing, because there is nothing
            // of it to speak.
            override fun onSynthesisSpeakStart(code: Int) {
                if (entity != null) {
                    if (entity != null) {
                        if (entity?.targetMsg.isNullOrEmpty()) {
                            return
                        }
                    }
                    entity?.playing = true
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                        }
                    })
                }
            }

            // Ends the waiting state and stops every row's playing animation once speech ends.
            override fun onSynthesisSpeakFinish(code: Int) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        adapter?.stopAnim()
                    }
                })
            }

            // This callback and the next two only end the waiting state: the dialog, the rotation
            // and the timeout timer.
            override fun onRecognitionEncodeFile(path: String?) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
            }

            override fun onNoNetwork() {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
            }

            override fun onNoStorage() {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
            }
        }

        // 初始化翻译模型及模型回调
        chatModel = T3ChatApplication.onlineProperty!!.callback(onlineCallback).build(activity)
    }

     override fun initPresenter(): IPresenter? {
        return null
    }

    /**
     * Before side A starts a new recognition, a pending message that never got a translation is
     * removed. Clearing entity then makes the next partial result create a new bubble.
     */
    override fun onTouchA() {
        if (entity != null) {
            if (entity?.targetMsg.isNullOrEmpty()) {
                adapter?.remove(entity!!)
                chatModel?.stopAllPlay()
            }
        }
        entity = null
        isTextTranslate = false
        isClick = true
        chatModel?.startRecognitionA()
        currentKey = 0
        clickPosition = -1
        adapter?.stopAnim()
        dialog?.dismiss()
        stopAnim()
    }

    /**
     * Same as onTouchA, but starts recognition for side B and sets currentKey to 1.
     */
    override fun onTouchB() {
        if (entity != null) {
            if (entity?.targetMsg.isNullOrEmpty()) {
                adapter?.remove(entity!!)
                chatModel?.stopAllPlay()
            }
        }
        entity = null
        isTextTranslate = false
        isClick = true
        chatModel?.startRecognitionB()
        currentKey = 1
        clickPosition = -1
        adapter?.stopAnim()
        dialog?.dismiss()
        stopAnim()
    }

    /**
     * On key release, recognition stops. If nothing was recognized, the empty bubble is dropped.
     * Otherwise the spinner shows and the timer waits for the result callbacks.
     */
    override fun onTouchCancel() {
        chatModel?.stopRecognition()

        if (entity == null) return
        if (entity?.sourceMsg.isNullOrEmpty()) {
            adapter?.remove(entity!!)
            return
        }

        LogUtils.d("onTouchCancel")
        dialog?.show()
        showAnim()
        isClick = false
        startTimer()
    }

    /**
     * Leaving the screen clears both list copies and drops the model reference after stopping
     * playback.
     */
    override fun onBack() {
        currentKey = -1
        clickPosition = -1
        adapter?.clear()
        data.clear()
        chatModel?.stopAllPlay()
        chatModel = null
    }

    /**
     * Ticks once a second after a one-second delay, reusing an existing Timer if there is one. The
     * counter is local to each call. The check i++ >= 15 first succeeds on the 16th tick (i is
     * 15), so about 16 seconds without a result dismiss the dialog and show the recognition tip. A
     * detached activity ends the timer at once without a toast.
     */
    internal fun startTimer() {
        var i = 0
        if (timer == null) {
            timer = Timer()
        }
        timer?.schedule(object : TimerTask() {
            override fun run() {
                if (activity == null || i++ >= 15) {
                    timer?.cancel()
                    timer = null

                    if (activity == null) return
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            dialog?.dismiss()
                            stopAnim()
                            Tip.showToast(activity!!, resources.getString(R.string.t3_chat_asr_tip))
                        }
                    })

                    return
                }
            }
        }, 1000, 1000)
    }

    /**
     * Stops both kinds of playback, then clears the rows' playing animations on the UI thread.
     */
    override fun onCancel() {
        chatModel?.stopPlay()
        chatModel?.stopAllPlay()
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                adapter?.stopAnim()
            }
        })
    }

    /**
     * Clears the shared instance, so a later getInstance() creates a new fragment. It then passes
     * the now-null callback to the application's online property and builds with it, before
     * clearing the list, timer, playback, model and dialog.
     */
    override fun release() {
        // The next screen builds a fresh page, so this one and its views are not kept.
        setOnlineFragment(null)
        onlineCallback = null
        T3ChatApplication.onlineProperty!!.callback(onlineCallback).build(activity)
        adapter?.clear()
        timer?.cancel()
        timer = null
        this.onCancel()
        chatModel = null
        dialog?.dismiss()
        dialog = null
        stopAnim()
    }

    private var image: ImageView? = null
    private var anim: ObjectAnimator? = null

    /**
     * Each call creates a new animator on the dialog image: one full turn every 1500 ms, linear
     * and repeating until stopAnim cancels it.
     */
    private fun showAnim() {
        val rota = PropertyValuesHolder.ofFloat("rotation", 0f, 360f)
        anim = ObjectAnimator.ofPropertyValuesHolder(image, rota)
        anim?.repeatCount = ValueAnimator.INFINITE
        anim?.interpolator = LinearInterpolator()//匀速变化
        anim?.duration = 3 * 500L
        anim?.start()
    }

    /**
     * Posts the cancel to the UI thread, so the result callbacks can call this from any thread.
     */
    internal fun stopAnim() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                anim?.cancel()
            }
        })
    }

}
