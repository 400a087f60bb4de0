/*
 * Runs a two-speaker online chat screen. A press on key A or B starts speech recognition on a
 * ChatOnlineModel, and the recognized text grows into a ChatMsgEntity row in a ListView. Tapping a
 * finished row speaks its translation. The model reports back through the IChatOnlineCallback
 * built in initData, and each callback updates the shared entity, realData and interim fields,
 * then posts small Runnable tasks to the UI thread that start or stop the adapter animation, add
 * or remove rows, or move the selection. Typed text takes a separate path through onTextTranslate,
 * with a loading dialog and spinner until a translate callback arrives.
 */
package com.fenrorex.t3.chat.online

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.animation.LinearInterpolator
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

class OnlineChatFragment : BaseFragment<IPresenter>(), T3ChatMainActivity.OnKeyTouchListener {

    /**
     * Built in initData from T3ChatApplication.onlineProperty with the callback below. onBack and
     * release set it to null, after which every safe call on it is skipped.
     */
    private var chatModel: ChatOnlineModel? = null
    private var refresh: ListView? = null
    private var adapter: OnlineChatAdapter? = null
    private var activity: T3ChatMainActivity? = null
    /**
     * The message currently being recognized, translated or played; each callback acts on it. It
     * is replaced by onTextTranslate and item clicks, and nulled by onTouchA and onTouchB.
     */
    var entity: ChatMsgEntity? = null //item对象
    /**
     * Set to 0 by onTouchA, 1 by onTouchB and -1 by onBack. When a recognition callback creates an
     * entity, 0 makes isMySelf true and any other value makes it false.
     */
    private var currentKey = -1 //按下的哪个按钮
    /**
     * -1 means the entity came from live input rather than a row tap. A translate result is added
     * as a row only in that case, and speak finish or error remove the row only in that case.
     */
    var clickPosition = -1//点击播放的哪一项
    private var dialog: Dialog? = null
    /**
     * Created by startTimer on key release; most callbacks cancel it and set it back to null.
     */
    var timer: Timer? = null
    private var isClick: Boolean = false
    private var onlineCallback: IChatOnlineCallback? = null
    private var isTextTranslate = false//是否是文字翻译
    private var editContent: String = ""
    private var image: ImageView? = null
    private var anim: ObjectAnimator? = null
    /**
     * Backing list handed to the adapter in initViews; onBack clears both.
     */
    private var data = arrayListOf<ChatMsgEntity>()
    /**
     * Latest partial text from the recognizer; each interim callback replaces it, and a final
     * result clears it.
     */
    var interim: String = ""
    /**
     * Final text accumulated over one press. For example, finals "Hello" then " world" give "Hello
     * world", and the row shows realData + interim. It is reset by onTouchA, onTouchB and
     * onTranslateResult.
     */
    var realData: String = ""

    companion object {
        /**
         * Lazy getter: the first read creates and stores the fragment, so instance below never
         * sees null.
         */
        private var onlineFragment: OnlineChatFragment? = null
            get() {
                if (field == null) field = OnlineChatFragment()
                return field
            }

        val instance: OnlineChatFragment
            get() = onlineFragment!!
    }

    /**
     * The entity is built as the user's own message but not added to the list here;
     * TranslateResultUiTask adds it once the translation arrives, since clickPosition is -1.
     */
    override fun onTextTranslate(msg: String, srcLanguage: Language, targetLanguage: Language) {

        if (msg.isEmpty()) return
        chatModel?.stopAllPlay()
        entity = ChatMsgEntity().apply {
            aLanguage = srcLanguage.id
            bLanguage = targetLanguage.id
            isMySelf = true
        }
        clickPosition = -1
        editContent = msg
        isTextTranslate = true

        // The request session is the last row's id plus one, and 0 plus one when the list is
        // empty. For example, a last id of "7" gives 8. Row ids must hold decimal integers for
        // parseInt.
        val sessionId = if ((adapter?.count ?: 0) > 0) Integer.parseInt(adapter!!.getItem(adapter!!.count - 1).id!!) else 0
        val req = TransRequest(sessionId + 1, srcLanguage, targetLanguage, msg)
        chatModel?.startTranslateSingle(req)
        dialog?.show()
        showAnim()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must be T3ChatMainActivity. After onDetach, activity is null and every task
        // posted through activity?.runOnUiThread is dropped.
        activity = context as T3ChatMainActivity
    }

    override fun onDetach() {
        super.onDetach()
        activity = null
    }
    override fun setContentView(): Int = R.layout.t3_chat_fragment_online

    override fun initViews(bundle: Bundle?) {
        // Needs an attached activity; the adapter and the fragment share the same data list.
        adapter = OnlineChatAdapter(activity!!, data)
        refresh = f(R.id.refresh) as ListView?
        refresh?.adapter = adapter
    }

    /**
     * Leaving the screen halts playback, recognition, synthesis and translation, so no callback
     * work continues in the background.
     */
    override fun onPause() {
        super.onPause()
        chatModel?.stopAllPlay()
        chatModel?.stopRecognition()
        chatModel?.stopSynthesis()
        chatModel?.stopTranslate()
    }

    override fun initEvent() {

        // A tap needs network access and must pass EventClickUtil.isFastClick. Only rows with both
        // source and target text are spoken.
        refresh?.setOnItemClickListener { parent, view, position, id ->
            if (!NetworkUtils.hasNetwork(activity!!.applicationContext)) {
                Tip.showToast(activity!!, resources.getString(R.string.t3_chat_network_error))
                return@setOnItemClickListener
            }
            val item = parent.adapter.getItem(position) as ChatMsgEntity
            entity = item
            if (EventClickUtil.isFastClick()) {
                if (entity != null && entity?.sourceMsg.isNullOrEmpty())
                    return@setOnItemClickListener
                if (entity != null && entity?.targetMsg.isNullOrEmpty())
                    return@setOnItemClickListener
                clickPosition = position
                chatModel?.stopAllPlay()
                // The speaker decides the file name and the voice: own messages are spoken in
                // bLanguage and the other side's in aLanguage. The row id, parsed as an integer,
                // is the synthesis session.
                if (entity?.isMySelf!!) {
                    val dstFilePath = FileUtils.getConvTempPath(FileUtils.generateConAFileName() + "_" + ChatOnlineConstants.audio_suffix)
                    chatModel?.startSynthesis(Integer.parseInt(entity!!.id!!), dstFilePath, ConfigUtils.getLanguage(activity!!, entity!!.bLanguage!!), entity!!.targetMsg)
                } else {
                    val dstFilePath = FileUtils.getConvTempPath(FileUtils.generateConBFileName() + "_" + ChatOnlineConstants.audio_suffix)
                    chatModel?.startSynthesis(Integer.parseInt(entity!!.id!!), dstFilePath, ConfigUtils.getLanguage(activity!!, entity!!.aLanguage!!), entity!!.targetMsg)
                }
                activity?.runOnUiThread(ItemClickUITask(position))
            }
        }
    }

    fun initData(bundle: Bundle?) {
        // The loading dialog shown while translating; its image view is what showAnim spins.
        dialog = Dialog(activity, R.style.Base_Theme_AppCompat_Dialog)
        dialog?.setContentView(R.layout.t3_chat_view_loading)
        dialog?.setCanceledOnTouchOutside(true)
        image = dialog?.findViewById(R.id.iv)
        onlineCallback = object : IChatOnlineCallback {
            // A failed translation removes its row and clears isTranslate, after closing the
            // loading state like the other end callbacks.
            override fun onTranslateError(code: Int, subCode: Int) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                if (entity == null)
                    return
                adapter?.remove(entity!!)
                entity?.isTranslate=false
                activity?.runOnUiThread(TranslateErrorUiTask())
            }

            // Clearing realData makes the next press start a fresh sentence. The result must be
            // non-null because of the !!, and only a live-input entity (clickPosition -1) is added
            // to the list.
            override fun onTranslateResult(result: TranslateResult?) {
                realData = ""
                LogUtils.d("onTranslateResult---->" + result!!.reply.resultText)
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                if (entity == null)
                    return
                val reply = result.reply
                entity?.targetMsg = reply?.resultText
                if (clickPosition == -1)
                    activity!!.runOnUiThread(TranslateResultUiTask())
            }

            // A recognition failure drops the unfinished row and stops any playback.
            override fun onRecognitionError(code: Int) {
                if (entity != null) {
                    adapter?.remove(entity!!)
                    chatModel?.stopAllPlay()
                }
                timer?.cancel()
                timer = null
                if (activity != null)
                    activity?.runOnUiThread(RecognitionErrorUiTask())
            }

            // The first non-empty partial creates the entity, with the recognizer session as id,
            // both languages from the model property, and the current time in milliseconds, then
            // adds its row. Later partials only replace the tail. For example, realData "Hi " with
            // partial "the" shows "Hi the", and the next partial "there" shows "Hi there".
            override fun onRecognitionInterimResult(result: InterimResult?) {

                if (entity == null) {
                    if (!result?.resultText.isNullOrEmpty()) {
                        entity = ChatMsgEntity().apply {
                            val model = chatModel
                            aLanguage = model?.property?.aLanguage?.id
                            bLanguage = model?.property?.bLanguage?.id
                            time = System.currentTimeMillis().toString()
                            id = result?.sessionId.toString()
                            isMySelf = when (currentKey) {
                                0 -> true
                                1 -> false
                                else -> false
                            }
                        }
                        interim = result?.resultText ?: ""
                        entity?.sourceMsg = realData + interim
                        adapter?.add(entity!!)
                        activity?.runOnUiThread(RecognitionInterimUiTask())
                        return
                    }
                }
                // An empty partial that arrives before any entity exists is ignored.
                if (entity == null) return
                interim = result?.resultText ?: ""
                entity?.sourceMsg = realData + interim
                // Redraws only this row; getItemIndex must find the entity in the adapter, or the
                // !! throws.
                adapter?.refreshItem(refresh!!, adapter?.getItemIndex(entity!!)!!, entity!!)
            }

            // This callback and the next two only close the loading dialog, the spinner and the
            // timer.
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

            // Playing is flagged only when there is translated text to speak.
            override fun onSynthesisSpeakStart(code: Int) {
                if (entity == null || entity?.targetMsg.isNullOrEmpty()) return
                entity?.isPlaying = true
                activity?.runOnUiThread(SynthesisSpeakStartUI())
            }

            override fun onSynthesisSpeakError(code: Int, subCode: Int) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                if (entity == null)
                    return
                activity?.runOnUiThread(SynthesisSpeakErrorUi())
            }

            // Keeps the synthesized audio path on the entity and marks it playing.
            override fun onSynthesisResult(reply: SynthesisReply?, path: String?) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                if (entity == null)
                    return
                entity?.audio = reply?.audioPath
                entity?.isPlaying = true
            }

            // Closes the loading state whether or not an entity exists; the UI task decides about
            // the row.
            override fun onSynthesisSpeakFinish(code: Int) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer = null
                activity?.runOnUiThread(SynthesisSpeakFinishUI())
            }

            // The final text is appended before anything else. If no entity exists yet, one is
            // created the same way as in the interim path.
            override fun onRecognitionResult(result: RecognizerReply?) {
                realData = "$realData${result?.text ?: ""}"

                if (entity == null) {
                    if (!result?.text.isNullOrEmpty()) {
                        entity = ChatMsgEntity().apply {
                            val model = chatModel
                            aLanguage = model?.property?.aLanguage?.id
                            bLanguage = model?.property?.bLanguage?.id
                            time = System.currentTimeMillis().toString()
                            id = result?.session.toString()
                            isMySelf = when (currentKey) {
                                0 -> true
                                1 -> false
                                else -> false
                            }
                        }
                        entity?.sourceMsg = realData + interim
                        adapter?.add(entity!!)
                        activity?.runOnUiThread(RecognitionResultUiTask())
                        return
                    }
                }
                LogUtils.d("onRecognitionResult---->" + result?.text)
                if (entity == null) return
                // Clearing interim leaves the row showing only committed text.
                interim = ""
                activity?.runOnUiThread { }
                entity?.sourceMsg = realData.toString()
                adapter?.refreshItem(refresh!!, adapter?.getItemIndex(entity!!)!!, entity!!)
            }
        }
        // onlineProperty must be non-null; the model built here carries the callback above.
        chatModel = T3ChatApplication.onlineProperty!!.callback(onlineCallback).build(activity)
    }

    inner class RecognitionResultUiTask : Runnable {
        override fun run() {
            adapter?.startAnim()
        }
    }

    inner class RecognitionInterimUiTask : Runnable {
        override fun run() {
            adapter?.startAnim()
        }
    }

    /**
     * For a live-input entity, finishing speech removes its row and scrolls to the last remaining
     * row; a row that was tapped stays in the list. SynthesisSpeakErrorUi below follows the same
     * steps.
     */
    inner class SynthesisSpeakFinishUI : Runnable {
        override fun run() {
            if (clickPosition == -1) {
                entity?.let { adapter?.remove(it) }
                refresh?.setSelection((adapter?.count ?: 0) - 1)
            }
            entity?.isPlaying = false
            adapter?.stopAnim()
        }
    }

    inner class SynthesisSpeakErrorUi : Runnable {
        override fun run() {
            if (clickPosition == -1) {
                entity?.let { adapter?.remove(it) }
                refresh?.setSelection((adapter?.count ?: 0) - 1)
            }
            entity?.isPlaying = false
            adapter?.stopAnim()
        }
    }

    inner class RecognitionErrorUiTask : Runnable {
        override fun run() {
            adapter?.stopAnim()
        }
    }

    inner class TranslateErrorUiTask : Runnable {
        override fun run() {
            adapter?.stopAnim()
        }
    }

    inner class ItemClickUITask(val position: Int) : Runnable {
        override fun run() {
            adapter?.stopAnim()
            refresh?.setSelection(position)
        }
    }

    inner class SynthesisSpeakStartUI : Runnable {
        override fun run() {
            adapter?.startAnim()
        }

    }

    /**
     * Shows the typed-text entity once its translation is set, then stops the row animation.
     */
    inner class TranslateResultUiTask : Runnable {
        override fun run() {
            entity?.let { adapter?.add(it) }
            adapter?.stopAnim()
        }
    }

    override fun initPresenter(): IPresenter? = null

    /**
     * A previous entity that never got a translation is dropped before recognition starts.
     * currentKey 0 makes the next entity the user's own.
     */
    override fun onTouchA() {
        if (entity != null && entity?.targetMsg.isNullOrEmpty()) {
            adapter?.remove(entity!!)
            chatModel?.stopAllPlay()
        }
        entity = null
        // A new press starts a new sentence, also after a failed one.
        realData = ""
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
     * Mirrors onTouchA, but key 1 makes the new entity belong to the other speaker.
     */
    override fun onTouchB() {
        if (entity != null && entity?.targetMsg.isNullOrEmpty()) {
            adapter?.remove(entity!!)
            chatModel?.stopAllPlay()
        }
        entity = null
        realData = ""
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
     * On key release, recognition stops. If no entity exists, nothing else happens. Otherwise a
     * row without source text is removed, and the loading dialog and spinner are shown.
     */
    override fun onTouchCancel() {
        chatModel?.stopRecognition()
        if (entity == null) return
        if (entity?.sourceMsg.isNullOrEmpty()) adapter?.remove(entity!!)
        LogUtils.d("onTouchCancel")
        dialog?.show()
        showAnim()
        isClick = false
        startTimer()
    }

    /**
     * Resets key and tap state, empties the list, and drops the model until it is built again.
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
     * Reuses an existing timer; the tick task first runs after one second and then repeats every
     * second.
     */
    private fun startTimer() {
        if (timer == null)
            timer = Timer()
        timer?.schedule(TimerTickTask(), 1000, 1000)
    }


    inner class TimerTickTask : TimerTask() {
        override fun run() {
        }
    }

    /**
     * Stops both kinds of playback, then stops the row animation on the UI thread.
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
     * Rebuilding with a null callback detaches this fragment from further model events before the
     * rest is torn down.
     */
    override fun release() {
        onlineCallback = null
        T3ChatApplication.onlineProperty!!.callback(onlineCallback).build(activity)
        adapter?.clear()
        timer?.cancel()
        timer = null
        onCancel()
        chatModel = null
        dialog?.dismiss()
        dialog = null
        stopAnim()
    }

    /**
     * Each call makes a new animator that turns the image a full circle every 1500 ms, at a steady
     * speed, with no end; stopAnim cancels the latest one.
     */
    private fun showAnim() {
        val rotation = PropertyValuesHolder.ofFloat("rotation", 0f, 360f)
        anim = ObjectAnimator.ofPropertyValuesHolder(image, rotation)
        anim?.repeatCount = ObjectAnimator.INFINITE
        anim?.interpolator = LinearInterpolator()
        anim?.duration = 1500
        anim?.start()

    }

    /**
     * The cancel is posted to the UI thread, so callers can stop the spinner from any thread.
     */
    private fun stopAnim() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                anim?.cancel()
            }
        })
    }
}
