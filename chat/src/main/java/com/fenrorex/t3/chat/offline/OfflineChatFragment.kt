/*
 * Runs an offline two-language chat screen. Holding key A or B starts speech recognition in
 * ChatOfflineModel. Releasing the key shows a loading dialog with a spinning image and a
 * six-second timeout, and the model's callbacks fill in the pending ChatMsgEntity, append it to
 * the list and play synthesized speech. Typed text goes through onTextTranslate and is spoken from
 * onTranslateResult, and tapping a row synthesizes that row's translation again. The callbacks
 * coordinate through shared fields: entity, clickPosition, isClick, isTextTranslate, isReco and
 * timer. The callback field is built in initEvent and read in initData, so the model only receives
 * it if initEvent has run first.
 */
package com.fenrorex.t3.chat.offline

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ListView
import com.fenrorex.chat.common.entity.TranslateResult
import com.fenrorex.chat.offline.inter.IChatOfflineCallback
import com.fenrorex.chat.offline.model.ChatOfflineModel
import com.fenrorex.t3.chat.language.OfflineLanguageUtils
import com.fenrorex.chat.online.ChatOnlineConstants
import com.fenrorex.chat.online.utils.FileUtils
import com.fenrorex.model.ai.synthesis.SynthesisReply
import com.fenrorex.t3.chat.EventClickUtil
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.T3ChatApplication
import com.fenrorex.t3.chat.T3ChatMainActivity
import com.fenrorex.t3.chat.base.BaseFragment
import com.fenrorex.t3.chat.base.Tip
import com.fenrorex.t3.chat.entity.ChatMsgEntity
import com.fenrorex.t3.chat.online.OnlineChatAdapter
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.translate.TransRequest
import com.fenrorex.universal.speech.RecognitionResult
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class OfflineChatFragment : BaseFragment<IPresenter>(), T3ChatMainActivity.OnKeyTouchListener {

    /**
     * Built in initData and set to null by onBack and release; the ?. calls do nothing while it is
     * null.
     */
    var chatModel: ChatOfflineModel? = null
   var refresh: ListView ? = null
   var adapter: OnlineChatAdapter? = null

    private var activity: T3ChatMainActivity? = null
   var entity: ChatMsgEntity? = null
    /**
     * 0 after key A, 1 after key B, -1 after onBack; onTouchCancel turns 0 into isMySelf true and
     * any other value into false.
     */
    private var currentKey = -1
    private var data = ArrayList<ChatMsgEntity>()
   var dialog: Dialog? = null
   /**
    * -1 marks a new message from speech or typing; otherwise it holds the tapped row's position,
    * and the synthesis callbacks use it to choose between appending a row and refreshing an
    * existing one.
    */
   var clickPosition = -1
   /**
    * List position where onSynthesisSpeakStart appended the new message, which is the adapter
    * count at that moment.
    */
   var index: Int = -1
   /**
    * Non-null while a timeout count runs; every terminating callback cancels it and sets it to
    * null, which lets onRecognitionResult start a new one.
    */
   var timer: Timer? = null
   /**
    * True from key press to key release; while it is set, row taps are ignored and
    * onRecognitionResult starts no timer.
    */
   var isClick = false
   /**
    * Set only by onTextTranslate and cleared on each key press; it decides whether
    * onTranslateResult starts synthesis.
    */
   var isTextTranslate = false
   /**
    * Typed text kept until onTranslateResult stores it as the entity's sourceMsg.
    */
   var editContent: String = ""
    private var callback: IChatOfflineCallback? = null


    private var image: ImageView? = null
    private var anim: ObjectAnimator? = null


    /**
     * Stops both model playbacks, then posts the adapter's animation stop with runOnUiThread so
     * the view work runs on the main thread whichever thread calls this.
     */
    override fun onCancel() {
        if (chatModel != null) {
            chatModel!!.stopPlay()
            chatModel!!.stopAllPlay()
        }

        activity?.runOnUiThread {
            adapter?.stopAnim()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must be a T3ChatMainActivity, or the cast throws; the fragment then registers
        // itself for the activity's key events.
        activity = context as T3ChatMainActivity
        activity?.setOnKeyTouchListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        activity = null
    }


    /**
     * Takes effect only after the first onResume has set isInitialize; becoming visible
     * re-registers this fragment, so key events reach the page the user sees.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isInitialize) {
            if (userVisibleHint) {
                isVisibility = true
                activity?.setOnKeyTouchListener(this)
            } else {
                isVisibility = false
            }
        }

    }

    /**
     * The first resume registers the key listener and marks the fragment initialized, and every
     * later resume only marks it visible.
     */
    override fun onResume() {
        super.onResume()
        if (!isInitialize) {
            activity?.setOnKeyTouchListener(this)
            isInitialize = true
            isVisibility = true
        } else {
            isVisibility = true
        }

    }

    /**
     * Empty text is ignored. Otherwise the method starts a new own message with clickPosition -1,
     * so the synthesis callbacks append it as a new row.
     */
    override fun onTextTranslate(msg: String, srcLanguage: Language, targetLanguage: Language) {
        if (msg.isEmpty()) {
            return
        }

        chatModel?.stopAllPlay()


        entity = ChatMsgEntity()
        entity!!.aLanguage = srcLanguage.id
        entity!!.bLanguage = targetLanguage.id
        entity!!.isMySelf = true
        clickPosition = -1
        editContent = msg
        isTextTranslate = true


        // The request id is the last row's id plus one. For example, a last id of "7" gives 8, and
        // an empty list or missing adapter gives 1. The last id must parse as an Int.
        var sessionId = adapter?.let {
            if (it.count > 0) {
                it.getItem(it.count - 1).id!!.toInt()
            } else {
                0
            }
        } ?: 0
        val req = TransRequest(sessionId + 1, srcLanguage, targetLanguage, msg)
        chatModel?.startTranslateSingle(req)
        // No timer is started here, so the dialog and spinner stay up until a callback dismisses
        // them.
        dialog?.show()
        showAnim()

    }

    override fun setContentView(): Int {
        return R.layout.t3_chat_fragment_online
    }

    override fun initViews(bundle: Bundle?) {

        // Needs the activity attached, because the adapter is built from it with !!.
        adapter = OnlineChatAdapter(activity!!, data)
        refresh = f(R.id.refresh)
        refresh?.adapter = adapter
    }

    //item的点击事件
    override fun initEvent() {
        // A tap is ignored while a key is held or when EventClickUtil.isFastClick returns false.
        // Otherwise, all playback and synthesis stop and the row's targetMsg is synthesized again.
        // Own messages use the B-language helper and others use the A-language helper, both fed
        // the row's aLanguage and bLanguage.
        refresh?.setOnItemClickListener { parent, view, position, id ->

            if (isClick) {//是否在说话中
                return@setOnItemClickListener
            }

            if (!EventClickUtil.isFastClick()) {
                return@setOnItemClickListener
            }

            entity = parent.adapter.getItem(position) as ChatMsgEntity
            adapter?.stopAnim()
            chatModel?.stopAllPlay()

            chatModel?.stopSynthesis()
            if (entity!!.isMySelf!!) {
                chatModel?.startSynthesis(entity!!.id!!.toInt(), chatModel!!.property!!.synthesisAudioPath, OfflineLanguageUtils.getOfflineBlanguage(activity!!,entity!!.aLanguage!!,entity!!.bLanguage!!), entity!!.targetMsg)
            } else {
                chatModel?.startSynthesis(entity!!.id!!.toInt(), chatModel!!.property!!.synthesisAudioPath,OfflineLanguageUtils.getOfflineAlanguage(activity!!,entity!!.aLanguage!!,entity!!.bLanguage!!), entity!!.targetMsg)


            }
            // Remembering the position makes onSynthesisSpeakFinish refresh this row directly,
            // instead of looking the entity up.
            clickPosition = position
            activity?.runOnUiThread {
                entity?.playing = true
                adapter?.refreshItem(refresh!!, position, entity!!)
            }
        }


        // Every terminating callback cancels and clears the timer, dismisses the dialog and stops
        // the spinner, in varying order, before doing its own work.
        callback = object : IChatOfflineCallback {

            // For a new message (clickPosition -1), the index from the model becomes the entity id
            // and the entity is appended at the end of the list, which is then scrolled to. A
            // tapped row is only marked playing.
            override fun onSynthesisSpeakStart(index: Int) {
                timer?.cancel()
                timer=null
                dialog?.dismiss()
                stopAnim()
                if (entity == null) {
                    return
                }
                entity!!.playing = true
                adapter?.getItemIndex(entity!!)!!

                if (clickPosition == -1) {//说话
                    entity!!.id = index.toString()
                    entity!!.translate = true

                    this@OfflineChatFragment.index = adapter!!.count
                    activity!!.runOnUiThread {
                        adapter?.addIndex(entity!!, this@OfflineChatFragment.index)
                        refresh?.setSelection(this@OfflineChatFragment.index)
                    }

                }
            }

            // Keeps the synthesized audio path on the current entity.
            override fun onSynthesisResult(reply: SynthesisReply?) {
                entity?.audio = reply?.audioPath
                timer?.cancel()
                timer=null
                dialog?.dismiss()
                stopAnim()
            }

            // Each result overwrites sourceMsg, so the entity keeps the latest recognized text.
            override fun onRecognitionResult(result: RecognitionResult?) {

                activity?.runOnUiThread {
                    // A timer is started only once the key is released, when the dialog is hidden
                    // and none is running, so results during speech or repeated ones start none.
                    if (!isClick && !dialog!!.isShowing && timer == null) {
                        startTimer()
                    }
                    entity?.sourceMsg= result?.text
                }
            }

            // Closes the loading UI without showing any tip.
            override fun onNoOfflinePacket() {
                timer?.cancel()
                timer=null
                dialog?.dismiss()
                stopAnim()
            }

            // Marks the entity as not playing. A new message's row is found with getItemIndex, and
            // a tapped row uses clickPosition; that row is then redrawn on the main thread.
            override fun onSynthesisSpeakFinish(errorCode: Int) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer=null
                if (entity == null) {
                    return
                }
                entity!!.playing = false
                activity?.runOnUiThread {
                    adapter?.let {
                        val index = if (clickPosition == -1) {
                            it.getItemIndex(entity!!)!!
                        } else {
                            clickPosition
                        }
                        it.refreshItem(refresh!!, index, entity!!)
                    }
                }

            }

            override fun onNoNetwork() {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer=null
            }

            override fun onNoStorage() {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer=null
            }

            override fun onTranslateResult(result: TranslateResult?) {

                // Only typed text is spoken after translation here, in the language it was
                // translated into; for speech input isTextTranslate is false and no synthesis
                // starts from this callback.
                if (isTextTranslate) {
                    var targetLanguage = OfflineLanguageUtils.getOfflineBlanguage(activity!!, entity!!.aLanguage!!, entity!!.bLanguage!!)
                    entity?.sourceMsg =editContent

                    // The audio file goes under FileUtils' root path, named from a generated name,
                    // "_" and the audio suffix.
                    var filePath = FileUtils.getRootPath() + "/"
                    val fileName = FileUtils.generateFileName() + "_" + ChatOnlineConstants.audio_suffix
                    filePath = filePath + fileName
                    // Uses the result id, or 0 if it is missing, and speaks reply.resultText,
                    // falling back to respone.text.
                    chatModel?.startSynthesis(result?.id?.toInt()?:0, filePath, targetLanguage, result?.reply?.resultText?:result?.respone?.text)
                }


                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer=null
                // targetMsg is always taken from respone.text, even when synthesis used
                // reply.resultText.
                entity?.targetMsg=result?.respone?.text
                entity?.translate = false

            }

            override fun onRecognitionError(errorCode: Int) {

                // Setting isReco makes the next key release only stop recognition and return,
                // without showing the dialog or creating an entity.
                isReco = true

                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer=null
                dialog?.dismiss()


                activity?.runOnUiThread {

                    activity?.runOnUiThread {
                        // Error code 5004 shows the t3_chat_initing text, and every other code
                        // shows the general recognition tip.
                        val tip = if (errorCode == 5004) {
                            resources.getString(R.string.t3_chat_initing)
                        } else {
                            resources.getString(R.string.t3_chat_asr_tip)
                        }
                        Tip.showToast(activity!!, tip)
                    }


                }

            }

            // The adapter's animation stops, but entity.playing is left unchanged here.
            override fun onSynthesisSpeakError(errorCode: Int, errorDetail: Int) {

                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer=null
                if (entity == null) {
                    return
                }

                activity?.runOnUiThread {

                    adapter?.stopAnim()
                }


            }

            // Clears the entity's translate flag and shows the general recognition tip.
            override fun onTranslateError(errorCode: Int, errorDetail: Int) {
                dialog?.dismiss()
                stopAnim()
                timer?.cancel()
                timer=null
                entity?.translate = false
                activity?.runOnUiThread {
                    val tip = resources.getString(R.string.t3_chat_asr_tip)
                    Tip.showToast(activity!!, tip)
                }
            }

            // Closes the loading UI once recognition has produced its encoded file.
            override fun onRecognitionEncodeFile(path: String?) {
                timer?.cancel()
                timer=null
                dialog?.dismiss()
                stopAnim()
            }

        }
    }


    /**
     * Set by onRecognitionError; cleared on each key press and by the key release that consumes
     * it.
     */
    var isReco = false
    override fun onPause() {
        super.onPause()

            // Leaving the foreground stops playback, recognition, synthesis and translation.
            chatModel?.stopAllPlay()
            chatModel?.stopRecognition()
            chatModel?.stopSynthesis()
            chatModel?.stopTranslate()

    }

    override fun initData(bundle: Bundle?) {

        // Passes the callback built in initEvent to the model builder, along with the shared
        // offline property.
        chatModel = T3ChatApplication.offlineProperty!!.callback (callback)
                .build(activity, T3ChatApplication.offlineProperty)
        dialog = Dialog(activity, R.style.Base_Theme_AppCompat_Dialog)
        dialog?.setContentView(R.layout.t3_chat_view_loading)
        // The user can close the loading dialog by touching outside it, but any running timer
        // keeps counting.
        dialog?.setCanceledOnTouchOutside(true)
        // The ImageView from the loading layout is the target that showAnim rotates.
        image = dialog?.findViewById(R.id.iv)


    }


    override fun initPresenter(): IPresenter? {
        return null
    }

    companion object {

        private var offlineFragment: OfflineChatFragment? = null

        /**
         * Created lazily on first access and shared until release clears it, after which the next
         * access builds a new fragment.
         */
        val instance: OfflineChatFragment
            get() {
                if (offlineFragment == null) {
                    offlineFragment = OfflineChatFragment()
                }
                return offlineFragment!!
            }
    }

    /**
     * Key A press: resets the flags, starts recognition on side A, records key 0 and hides any
     * open dialog.
     */
    override fun onTouchA() {

        isClick = true
        isTextTranslate = false
        isReco = false
        chatModel?.startRecognitionA()
        currentKey = 0
        clickPosition = -1

        adapter?.stopAnim()
            dialog!!.dismiss()
    }

    /**
     * Key B press: the same as key A, but it starts side-B recognition and records key 1.
     */
    override fun onTouchB() {

        isClick = true
        isTextTranslate = false
        isReco = false
        chatModel?.startRecognitionB()
        currentKey = 1
        clickPosition = -1

        adapter?.stopAnim()
            dialog!!.dismiss()
    }

    /**
     * Key release: if a recognition error already occurred, it only stops recognition. Otherwise
     * it shows the loading UI and starts the timeout, stops recognition, and creates the pending
     * entity with the model's two languages, the current time in milliseconds and the speaker
     * side.
     */
    override fun onTouchCancel() {
        isClick = false

        if (isReco) {
            chatModel?.stopRecognition()


            isReco = false
            return
        }
        // After onBack there is no model, and the release does nothing.
        if (chatModel == null) return

        dialog?.show()
        showAnim()
        // Because the dialog is already showing, onRecognitionResult's check starts no second
        // timer for this release.
        startTimer()

        chatModel?.stopRecognition()
        entity = ChatMsgEntity()
        entity!!.aLanguage = chatModel!!.property!!.getALanguage().id
        entity!!.bLanguage = chatModel!!.property!!.getBLanguage().id
        entity!!.time = System.currentTimeMillis().toString()
        entity!!.isMySelf = when (currentKey) {
            0 -> true
            1 -> false
            else -> false
        }
    }

    /**
     * Leaving clears the list and its backing data and destroys and drops the model, so later
     * calls through chatModel do nothing until it is built again.
     */
    override fun onBack() {
        // Leaving the page clears the list and the model, so later calls through chatModel do
        // nothing until it is built again.
        currentKey = -1
        clickPosition = -1
        adapter?.clear()
        data.clear()
        if (chatModel != null) {
            chatModel?.stopPlay()
            chatModel?.stopAllPlay()
        }

        chatModel?.destroy()
        chatModel = null
    }

    // Shows a timeout tip if nothing finishes within six seconds
    fun startTimer() {
        // time is local to each call, so every scheduled task counts its own ticks. The task fires
        // after one second and then every second, so tick 6 comes about six seconds after the
        // call. An existing timer is reused and receives an extra task.
        var time = 0
        if (timer == null) {
            timer = Timer()
        }
        timer?.schedule(object : TimerTask() {

            override fun run() {
                time++
                if (time == 6) {
                    timer?.cancel()
                    timer=null
                    dialog?.dismiss()
                    stopAnim()
                    time=0
                    activity?.runOnUiThread {
                        // The toast is posted to the main thread, because run executes on the
                        // Timer's thread.
                        val tip = resources.getString(R.string.t3_chat_asr_tip)
                        Tip.showToast(activity!!, tip)
                    }
                }
            }
        }, 1000, 1000)
    }

    /**
     * Clears the shared instance and the callback, destroys the model, and stops the timer, the
     * playback, the dialog and the spinner.
     */
    override fun release() {
        // The next screen builds a fresh page, so this one and its views are not kept.
        offlineFragment = null
        this.callback=null
        chatModel?.destroy()
        chatModel = null
        adapter?.clear()
        timer?.cancel()
        timer=null
        onCancel()
        chatModel = null
        dialog?.dismiss()
        dialog = null
        dialog?.dismiss()
        dialog = null
        stopAnim()

    }

    private var isVisibility = false
    /**
     * Set on the first onResume; until then, setUserVisibleHint changes nothing.
     */
    private var isInitialize = false
    /**
     * Each call builds a new animator that turns the image from 0 to 360 degrees every 1500 ms, at
     * constant speed and repeating without end (-1) until stopAnim cancels it.
     */
    private fun showAnim() {

        val rotation = PropertyValuesHolder.ofFloat("rotation", 0f, 360f)
        anim = ObjectAnimator.ofPropertyValuesHolder(image, rotation)
        anim?.repeatCount = -1
        anim?.interpolator = LinearInterpolator()
        anim?.duration = 1500
        anim?.start()
    }

     /**
      * The cancel is posted to the main thread, because the timer task and the model callbacks
      * call this from other threads.
      */
     fun stopAnim() {
        activity?.runOnUiThread {
            anim?.cancel()
        }
    }
}
