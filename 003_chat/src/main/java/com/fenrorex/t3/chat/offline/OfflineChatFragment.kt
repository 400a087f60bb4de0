/*
 * Runs the offline voice and text translation chat screen. Holding key A or B starts recognition,
 * and releasing it creates a pending ChatMsgEntity. Recognized text is written into the list and
 * sent for translation. The translation is then synthesized and played, and new messages are
 * appended when playback starts. Tapping a row replays that row's translation. The model callbacks
 * share the fragment's state: the pending entity, clickPosition (-1 for a new message, or the
 * tapped row), currentKey, and a 15-second timer and spinning loading dialog that nearly every
 * callback closes.
 */
package com.fenrorex.t3.chat.offline

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import com.fenrorex.chat.common.entity.TranslateResult
import com.fenrorex.chat.offline.inter.IChatOfflineCallback
import com.fenrorex.chat.offline.model.ChatOfflineModel
import com.fenrorex.chat.offline.utils.OfflineUtils
import com.fenrorex.chat.online.ChatOnlineConstants
import com.fenrorex.chat.online.utils.FileUtils
import com.fenrorex.model.ai.synthesis.SynthesisReply
import com.fenrorex.t3.chat.EventClickUtil
import com.fenrorex.t3.chat.R
import com.fenrorex.t3.chat.T3ChatApplication
import com.fenrorex.t3.chat.T3ChatMainActivity
import com.fenrorex.t3.chat.base.BaseFragment
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.t3.chat.base.Tip
import com.fenrorex.t3.chat.entity.ChatMsgEntity
import com.fenrorex.t3.chat.online.OnlineChatAdapter
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.translate.TransRequest
import com.fenrorex.universal.speech.RecognitionResult
import java.util.Timer
import java.util.TimerTask

class OfflineChatFragment : BaseFragment<IPresenter>(), T3ChatMainActivity.OnKeyTouchListener {
    /**
     * Built in initData from the application's offlineProperty with this fragment's callback.
     * onBack and release set it to null.
     */
    private var chatModel: ChatOfflineModel? = null
    private var refresh: ListView? = null
    private var adapter: OnlineChatAdapter? = null
    private var activity: T3ChatMainActivity? = null
    var entity: ChatMsgEntity? = null
    /**
     * Set to 0 by onTouchA, 1 by onTouchB and -1 by onBack. It picks the language direction in
     * onRecognitionResult and the isMySelf flag in onTouchCancel.
     */
    private var currentKey = -1
    /**
     * This is the same list the adapter was built on, so direct writes here must be followed by a
     * refresh or notify on the adapter.
     */
    private var data = ArrayList<ChatMsgEntity>()
    private var dialog: Dialog? = null
    /**
     * -1 means the pending entity is a new message that onSynthesisSpeakStart should append. Any
     * other value is the tapped row to update in place.
     */
    var clickPosition = -1
    /**
     * In onSynthesisSpeakStart this is the row where the new message is appended. In
     * onRecognitionResult it becomes the page's totalCount and is used as the translation request
     * id.
     */
    var index = -1
    private var timer: Timer? = null
    /**
     * True from a key press until its release. While it is true, list taps are ignored.
     */
    private var isClick = false
    /**
     * True only after onTextTranslate, and cleared by a key press. It decides whether
     * onTranslateResult goes on to synthesize the reply.
     */
    private var isTextTranslate = false
    private var image: ImageView? = null
    private var editContent = ""
    private var callback: IChatOfflineCallback? = null
    private var isVisibility = false
    /**
     * Set by the first onResume. Before that, setUserVisibleHint changes nothing.
     */
    private var isInitialize = false
    /**
     * Set by onRecognitionError. The next key release then only stops recognition and clears this
     * flag, without opening the dialog or creating an entity.
     */
    private var isReco = false
    private var anim: ObjectAnimator? = null
    /**
     * The cast means this fragment can only be attached to a T3ChatMainActivity; any other context
     * throws ClassCastException.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity = context as T3ChatMainActivity
        activity?.onKeyTouchListener = this
    }

    override fun onDetach() {
        super.onDetach()
        activity = null
    }

    /**
     * After the first resume, becoming visible makes this fragment the activity's key listener
     * again.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isInitialize)
            return
        if (userVisibleHint) {
            isVisibility = true
            activity?.onKeyTouchListener = this@OfflineChatFragment
        } else {
            isVisibility = false
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isInitialize) {
            activity?.onKeyTouchListener = this@OfflineChatFragment
            isInitialize = true
            isVisibility = true
        } else {
            isVisibility = true
        }
    }

    /**
     * Stops both the current and all playback, then stops the adapter's row animation on the UI
     * thread.
     */
    override fun onCancel() {
        chatModel?.stopPlay()
        chatModel?.stopAllPlay()
        activity?.runOnUiThread { adapter?.stopAnim() }
    }

    /**
     * Empty text is ignored. Otherwise a new self-sent entity is prepared with clickPosition -1,
     * so synthesis will append it as a new row.
     */
    override fun onTextTranslate(msg: String, srcLanguage: Language, targetLanguage: Language) {
        if (msg.isEmpty())
            return
        chatModel?.stopAllPlay()
        entity = ChatMsgEntity()
        entity?.aLanguage = srcLanguage.id
        entity?.bLanguage = targetLanguage.id
        entity?.isMySelf = true
        clickPosition = -1
        editContent = msg
        isTextTranslate = true
        // The new session id follows the id of the last message in the list
        val sessionId = if ((adapter?.count ?: 0) > 0) {
            adapter!!.getItem(adapter!!.count - 1).id!!.toInt()
        } else {
            0
        }
        val req = TransRequest(sessionId + 1, srcLanguage, targetLanguage, msg)
        chatModel?.startTranslateSingle(req)
        dialog?.show()
        showAnim()
    }

    override fun setContentView(): Int {
        return R.layout.t3_chat_fragment_online
    }

    override fun initViews(bundle: Bundle?) {
        // The adapter wraps data, so data and the adapter's rows stay the same list.
        adapter = OnlineChatAdapter(activity!!, data)
        refresh = f(R.id.refresh)
        refresh?.adapter = adapter
    }

    override fun initEvent() {
        refresh?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, v: View?, pos: Int, id: Long) {
                // Taps are ignored while a key is held, and also when EventClickUtil does not
                // accept the click.
                if (isClick)
                    return
                if (!EventClickUtil.isFastClick()) return
                entity = parent.adapter.getItem(pos) as ChatMsgEntity
                if (adapter != null)
                    adapter?.stopAnim()
                // Both branches synthesize the row's targetMsg into the property's
                // synthesisAudioPath. Only the language helper differs: rows not sent by the user
                // use getOfflineAlanguage, and the user's own rows use getOfflineBlanguage.
                if (!entity!!.isMySelf!!) {
                    chatModel?.startSynthesis(entity!!.id!!.toInt(), chatModel?.property!!.synthesisAudioPath, OfflineUtils.getOfflineAlanguage(activity, entity!!.aLanguage!!, entity!!.bLanguage!!), entity!!.targetMsg)
                } else {
                    chatModel?.startSynthesis(entity!!.id!!.toInt(), chatModel?.property!!.synthesisAudioPath, OfflineUtils.getOfflineBlanguage(activity, entity!!.aLanguage!!, entity!!.bLanguage!!), entity!!.targetMsg)
                }
                // Recording the row makes the synthesis callbacks update this row instead of
                // appending the entity.
                clickPosition = pos
                activity?.runOnUiThread(Runnable {
                    adapter?.setPlaying(true, entity, pos)
                    data[pos] = entity!!
                    refresh!!.setSelection(pos)
                })
            }
        }
        // initData passes this field to the model builder, so it must be assigned before initData
        // runs.
        callback = object : IChatOfflineCallback {
            override fun onSynthesisSpeakError(errorCode: Int, subCode: Int) {
                dialog?.dismiss()
                stopAnim()
                // Like most callbacks below, this one cancels the timeout timer and closes the
                // loading dialog and its spinner first.
                if (timer != null)
                    timer?.cancel()
                timer = null
                if (entity == null)
                    return
                activity?.runOnUiThread {
                    // A value of -1 means the failed synthesis was for a new message, so that
                    // message is removed again at its own row, if onSynthesisSpeakStart added it.
                    if (clickPosition == -1) {
                        entity?.isPlaying = false
                        // The row can be negative when the entity was never added, which is why it
                        // is checked before removal.
                        val row = adapter?.getItemIndex(entity!!)!!
                        if (row >= 0) data.removeAt(row)
                        adapter?.notifyDataSetChanged()
                        CommonUtils.showSpeakError(activity!!)
                    } else {
                        adapter?.stopAnim()
                        adapter?.setPlaying(false, entity, clickPosition)
                        data[clickPosition] = entity!!
                        clickPosition = -1
                    }
                }
            }

            override fun onTranslateError(code: Int, subCode: Int) {
                dialog?.dismiss()
                stopAnim()
                if (timer != null)
                    timer!!.cancel()
                timer = null
                // The entity is marked as no longer translating before its row is rewritten below.
                entity?.isTranslate = false
                activity?.runOnUiThread {
                    // A translation failure rewrites the pending entity's own row, if it is listed.
                    val row = adapter?.getItemIndex(entity!!)!!
                    if (row >= 0) data[row] = entity!!
                    adapter?.notifyDataSetChanged()
                    CommonUtils.showTranslateError(activity!!)
                }
            }

            override fun onSynthesisSpeakStart(id: Int) {
                if (timer != null)
                    timer!!.cancel()
                timer = null
                dialog?.dismiss()
                stopAnim()
                if (entity == null)
                    return
                // For a new message, the entity takes the synthesis id, and index is taken before
                // the add. Example: with 3 rows, index is 3 and the entity is appended and marked
                // playing at row 3.
                entity?.isPlaying = true
                adapter?.getItemIndex(entity!!)!!
                if (clickPosition == -1) {
                    entity?.id = id.toString()
                    entity?.isTranslate = true
                    index = adapter!!.count
                    activity!!.runOnUiThread {
                        adapter?.addData(entity!!)
                        refresh!!.setSelection(data.size - 1)
                        adapter?.setPlaying(true, entity, index)
                    }
                }
            }

            override fun onSynthesisResult(result: SynthesisReply?) {
                // Records the synthesized audio path on the pending entity.
                entity?.audio = result?.audioPath
                if (timer != null)
                    timer!!.cancel()
                timer = null
                dialog?.dismiss()
                stopAnim()
            }

            override fun onRecognitionError(code: Int) {
                isReco = true
                dialog?.dismiss()
                stopAnim()
                if (timer != null)
                    timer!!.cancel()
                timer = null
                activity?.runOnUiThread {
                    // Code 5004 shows the t3_chat_initing text. Every other code shows the
                    // t3_chat_asr_tip text.
                    Tip.showToast(activity!!, if (code == 5004) {
                        resources.getString(R.string.t3_chat_initing)
                    } else {
                        resources.getString(R.string.t3_chat_asr_tip)
                    })
                }
            }

            override fun onNoNetwork() {
                dialog?.dismiss()
                stopAnim()
                if (timer != null)
                    timer?.cancel()
                timer = null
            }

            override fun onTranslateResult(result: TranslateResult?) {
                // Only text translation chains into synthesis here. Voice messages are synthesized
                // through the id and language given by the translation result, or 0 when the
                // result has no id.
                if (isTextTranslate) {
                    val language = T3ChatApplication.offlineProperty!!.bLanguage
                    //保存合成后的音频文件
                    entity?.sourceMsg = editContent
                    // The file name is the generated name, "_" and the audio suffix, placed under
                    // the root path.
                    var filePath = FileUtils.generateFileName() + "_" + ChatOnlineConstants.audio_suffix
                    filePath = FileUtils.getRootPath() + "/" + filePath
                    chatModel?.startSynthesisSingle(result?.id?.toInt() ?: 0, filePath, language, result?.reply?.resultText)
                }
                dialog?.dismiss()
                stopAnim()
                if (timer != null)
                    timer!!.cancel()
                timer = null
                if (entity == null)
                    return
                // The translated text is stored on the pending entity, which will be appended or
                // replayed by the synthesis callbacks.
                entity?.targetMsg = result?.respone?.text
                entity?.isTranslate = false
            }

            override fun onNoOfflinePacket() {
                if (timer != null)
                    timer!!.cancel()
                timer = null
                dialog?.dismiss()
                stopAnim()
            }

            override fun onRecognitionEncodeFile(path: String?) {
                if (timer != null)
                    timer!!.cancel()
                timer = null
                dialog?.dismiss()
                stopAnim()
            }

            override fun onRecognitionResult(result: RecognitionResult?) {
                activity?.runOnUiThread {
                    // Empty or null text is ignored, so no row is written and no translation
                    // starts.
                    if (TextUtils.isEmpty(result?.text))
                        return@runOnUiThread
                    when (currentKey) {
                        // Key 0 translates from aLanguage to bLanguage and marks the message as
                        // the user's own.
                        0 -> {
                            entity?.aLanguage = chatModel?.property?.aLanguage?.id
                            entity?.bLanguage = chatModel?.property?.bLanguage?.id
                            entity?.isMySelf = true
                            entity?.id = index.toString()
                            entity?.sourceMsg = result?.text
                            entity?.isTranslate = true
                            // The row at page0's count is overwritten, so that index must already
                            // exist in data. The request id then comes from page0's totalCount.
                            data[activity?.page0!!.count] = entity!!
                            adapter?.refresh(entity!!)
                            index = activity?.page0!!.totalCount
                            refresh!!.setSelection(data.size - 1)

                            chatModel?.startTranslateSingle(TransRequest(index, chatModel?.property?.aLanguage, chatModel?.property?.bLanguage, result?.text))
                        }
                        // Key 1 uses the reverse direction, bLanguage to aLanguage, and marks the
                        // message as the other speaker's. Its row and id come from page1.
                        1 -> {
                            entity?.aLanguage = chatModel?.property?.bLanguage?.id
                            entity?.bLanguage = chatModel?.property?.aLanguage?.id
                            entity?.isMySelf = false
                            entity?.id = index.toString()
                            entity?.sourceMsg = result?.text
                            entity?.bLanguage = chatModel?.property?.aLanguage?.id
                            entity?.isTranslate = true
                            data[activity?.page1!!.count] = entity!!
                            adapter?.refresh(entity!!)
                            index = activity?.page1!!.totalCount
                            refresh!!.setSelection(data.size - 1)

                            chatModel?.startTranslateSingle(TransRequest(index, chatModel?.property?.bLanguage, chatModel?.property?.aLanguage, result?.text))
                        }
                    }
                    stopAnim()
                }
            }

            override fun onNoStorage() {
                dialog?.dismiss()
                stopAnim()
                if (timer != null)
                    timer!!.cancel()
                timer = null
            }

            // Clears the playing state. A new message has its row looked up by entity, while a
            // tapped message uses clickPosition.
            override fun onSynthesisSpeakFinish(status: Int) {
                dialog?.dismiss()
                stopAnim()
                if (timer != null)
                    timer!!.cancel()
                timer = null
                if (entity == null)
                    return
                entity?.isPlaying = false
                activity?.runOnUiThread {
                    when (clickPosition) {
                        -1 -> {
                            adapter?.setPlaying(false, entity, adapter?.getItemIndex(entity!!)!!)
                            adapter?.notifyDataSetChanged()
                        }
                        else -> {
                            adapter?.setPlaying(false, entity, clickPosition)
                        }
                    }

                }
            }

        }
    }

    /**
     * Stops playback, recognition, synthesis and translation whenever the screen pauses.
     */
    override fun onPause() {
        super.onPause()
        chatModel?.stopAllPlay()
        chatModel?.stopRecognition()
        chatModel?.stopSynthesis()
        chatModel?.stopTranslate()
    }

    override fun initData(bundle: Bundle?) {
        // Reads the callback built in initEvent. The dialog below is the loading spinner shown
        // while recognition and translation run.
        chatModel = T3ChatApplication.offlineProperty!!.callback(callback).build(activity, T3ChatApplication.offlineProperty)
        dialog = Dialog(activity, R.style.Base_Theme_AppCompat_Dialog)
        dialog?.setContentView(R.layout.t3_chat_view_loading)
        dialog?.setCanceledOnTouchOutside(true)
        // Any dismissal, including a tap outside, cancels the 15-second recognition timeout.
        dialog?.setOnDismissListener {
            if (timer != null) {
                timer!!.cancel()
            }
            timer = null
        }
        // The rotating image that showAnim animates.
        image = dialog?.findViewById(R.id.iv)

    }

    override fun initPresenter(): IPresenter? {
        return null
    }


    /**
     * Starts recognition in language A and marks any result as a new message. It also stops row
     * animation and closes a dialog left open from an earlier request.
     */
    override fun onTouchA() {
        isClick = true
        isTextTranslate = false
        chatModel?.startRecognitionA()
        currentKey = 0
        clickPosition = -1
        adapter?.stopAnim()
        dialog!!.dismiss()
    }

    /**
     * Same as onTouchA, but for language B with currentKey 1.
     */
    override fun onTouchB() {
        isClick = true
        isTextTranslate = false
        chatModel?.startRecognitionB()
        currentKey = 1
        clickPosition = -1
        adapter?.stopAnim()
        dialog!!.dismiss()
    }

    /**
     * Called on key release. It shows the spinner, starts the timeout and stops recognition, then
     * creates the entity that onRecognitionResult will fill. isMySelf is true only for key 0.
     */
    override fun onTouchCancel() {
        LogUtils.d("onTouchCancel-------------------------")
        isClick = false
        if (isReco) {
            chatModel?.stopRecognition()
            isReco = false
        } else {
            // After onBack there is no model, and the release does nothing.
            if (chatModel == null) return
            dialog?.show()
            showAnim()
            startTimer()
            chatModel?.stopRecognition()
            entity = ChatMsgEntity()
            entity?.aLanguage = chatModel!!.property.aLanguage.id
            entity?.bLanguage = chatModel!!.property.bLanguage.id
            entity?.time = System.currentTimeMillis().toString()
            entity?.isMySelf = when (currentKey) {
                0 -> true
                1 -> false
                else -> false
            }
        }
    }

    override fun onBack() {
        // Resets the key and tap state and empties both the adapter and data.
        currentKey = -1
        clickPosition = -1
        adapter?.clear()
        data.clear()
        chatModel?.stopAllPlay()
        // Once the model is destroyed and cleared, the key and playback calls here become no-ops
        // until it is rebuilt.
        chatModel?.destroy()
        chatModel = null
    }

    /**
     * The task first runs after 1 s and then every 1 s. On the 15th run, about 15 s in, it stops
     * recognition and resets its count. The timer itself keeps running until a callback or the
     * dialog cancels it.
     */
    private fun startTimer() {
        var count = 0
        if (timer == null) {
            timer = Timer()
        }
        timer?.schedule(object : TimerTask() {
            override fun run() {
                count++
                if (count == 15) {
                    chatModel?.stopRecognition()
                    count = 0
                }
            }
        }, 1000, 1000)
    }

    /**
     * The model is destroyed before onCancel, so at that point onCancel only stops the adapter's
     * animation.
     */
    override fun release() {
        // The next screen builds a fresh page, so this one and its views are not kept.
        offlineFragment = null
        callback = null
        if (chatModel != null) {
            chatModel!!.destroy()
        }
        chatModel = null
        adapter?.clear()
        if (timer != null) {
            timer!!.cancel()
        }
        timer = null
        onCancel()
        dialog?.dismiss()
        dialog = null
        stopAnim()
    }

    /**
     * Each call builds a new endless linear rotation of one full turn per 1500 ms. stopAnim
     * cancels only the most recent one.
     */
    private fun showAnim() {
        val rotate = PropertyValuesHolder.ofFloat("rotation", 0.0f, 360f)
        anim = ObjectAnimator.ofPropertyValuesHolder(image, rotate)
        anim?.repeatCount = ValueAnimator.INFINITE
        anim?.interpolator = LinearInterpolator()
        anim?.duration = 1500
        anim?.start()
    }

    /**
     * Cancellation goes through the activity's UI thread. After onDetach clears the activity, it
     * does nothing.
     */
    internal fun stopAnim() {
        activity?.runOnUiThread {
            anim?.cancel()
        }
    }

    /**
     * Holds one shared fragment, created on first access. release clears it, so the next access
     * creates a fresh instance.
     */
    companion object {
        private var offlineFragment: OfflineChatFragment? = null
        val instance: OfflineChatFragment
            get() {
                if (offlineFragment == null) {
                    offlineFragment = OfflineChatFragment()
                }
                return offlineFragment!!
            }
    }

}
