/*
 * Hosts a two-page chat translator: page 0 works online, page 1 offline, and isOnLine records
 * which page is showing. The A and B language getters and setters read and write the online or
 * offline property in T3ChatApplication, depending on that flag, and the setters also save the
 * chosen ids through SpUtil. Tapping a language label opens a picker with startActivityForResult,
 * and onActivityResult passes the chosen ids back through those setters. Pressing A or B disables
 * navigation, starts the voice animation and forwards the press to the fragment for the current
 * mode. Releasing undoes this and forwards a cancel. Page switches and screen-off broadcasts
 * cancel both fragments.
 */
package com.fenrorex.t3.chat

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.chat.activity.ChoiceOfflineLanguageActivity
import com.fenrorex.chat.activity.conversation.manager.OfflineFileManageActivity
import com.fenrorex.chat.offline.utils.OfflineUtils
import com.fenrorex.chat.online.db.LangHistoryHelper
import com.fenrorex.chat.online.entity.LangSelHistoryEntity
import com.fenrorex.chat.online.utils.FileUtils
import com.fenrorex.moui.common.utils.SpUtil
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.t3.chat.base.IViewPager
import com.fenrorex.t3.chat.base.Tip
import com.fenrorex.t3.chat.language.LanguageSelectActivity
import com.fenrorex.t3.chat.language.OfflineLanguageUtils
import com.fenrorex.t3.chat.offline.OfflineChatFragment
import com.fenrorex.t3.chat.online.OnlineChatFragment
import com.fenrorex.travel3.common.audioManager.AudioManagerCenter
import com.fenrorex.travel3.common.audioManager.AudioManagerMessage
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.NetworkUtils
import com.fenrorex.universal.utils.PrefsUtil

@Route(path = "/chat_modulel_yuenan/main")
class T3ChatMainActivity:BaseActivity<IPresenter>(){

    /**
     * The pager holding the two chat pages; viewEnable and the touch handlers turn its swiping on
     * and off through setCanScroll.
     */
    private var vpContent: IViewPager? = null
    /**
     * Filled with the online and offline fragments in initData; the pager adapter indexes this
     * list directly.
     */
    private var pageArray: ArrayList<Fragment> = arrayListOf()
    /**
     * Voice overlay that is made visible when a press starts recording and hidden again in
     * onTouchCancel.
     */
    private var llVoice: LinearLayout? = null
    /**
     * Shows the talk animation while recording, and its first frame after release.
     */
    private var ivVoice: ImageView? = null

    private var keyListener: OnKeyTouchListener? = null

    /**
     * Labels showing the current A and B language names; refreshView rewrites them.
     */
    private var tvA: TextView? = null
    private var tvB: TextView? = null

    /**
     * 0 after the online picker is opened for A, 1 after it is opened for B, and -1 otherwise;
     * onActivityResult reads it for request code 1 and then resets it. The offline picker does not
     * set it.
     */
    private var isAorB = -1
    /**
     * True while page 0 is selected; it chooses which application property the language accessors
     * use, and which fragment the touch handlers call.
     */
    private var isOnLine: Boolean = true
    /**
     * Holds whichever dialog was created last by showDialog or showBackDialog; the button handlers
     * dismiss through this field.
     */
    private var dialog: Dialog? = null

    /**
     * Screen-off receiver, registered in initData and unregistered in release.
     */
    private var iReceiver: BroadcastReceiver? = null

    private var rlYn: RelativeLayout? = null

    private var isChange = false
    /**
     * Separate text drafts for the online and offline modes. The text watcher writes into the one
     * for the current mode, and onPageSelected puts it back into the input box.
     */
    private var aContent = ""
    private var bContent = ""
    private var isClick = false

    /**
     * Returns null when the property for the current mode is null.
     */
    private fun getAKeyLanguage(): Language? = if (isOnLine) T3ChatApplication.getOnlineProperty()?.aLanguage else T3ChatApplication.getOfflineProperty()?.aLanguage
    /**
     * In online mode the language is stored as given, and its id is saved under "a_language_code"
     * (0 if null). In offline mode the stored value comes from OfflineLanguageUtils, using the new
     * A id and the current B id, so both must be non-null or the non-null assertions throw. The
     * saved offline code is the id that was passed in, not the id of the derived language.
     */
    private fun setAKeyLanguage(value: Language?) {
        if (isOnLine) {
            T3ChatApplication.getOnlineProperty()?.ALanguage(value)

            SpUtil.setInt(this, "a_language_code", value?.id ?: 0)
        } else {
            T3ChatApplication.getOfflineProperty()?.ALanguage(OfflineLanguageUtils.getOfflineAlanguage(this, value!!.id, getBKeyLanguage()!!.id))

            SpUtil.setInt(this, "a_off_line_language_code", value?.id ?: 0)
        }
    }

    private fun getBKeyLanguage(): Language? = if (isOnLine) T3ChatApplication.getOnlineProperty()?.bLanguage else T3ChatApplication.getOfflineProperty()?.bLanguage
    /**
     * Mirror of setAKeyLanguage for B, with a default of 3 instead of 0 and the current A id used
     * to derive the offline pair.
     */
    private fun setBKeyLanguage(value: Language?) {
        if (isOnLine) {
            T3ChatApplication.getOnlineProperty()?.BLanguage(value)

            SpUtil.setInt(this, "b_language_code", value?.id ?: 3)
        } else {
            T3ChatApplication.getOfflineProperty()?.BLanguage(OfflineLanguageUtils.getOfflineBlanguage(this, getAKeyLanguage()!!.id, value!!.id))

            SpUtil.setInt(this, "b_off_line_language_code", value?.id ?: 3)
        }
    }

    override fun setContentView(): Int = R.layout.t3_chat_activity_main

    /**
     * The screen-off receiver registered here must be matched by the unregisterReceiver call in
     * release.
     */
    override fun initData() {
        // Page 0 is online and page 1 offline; page positions other than 0 are treated as offline.
        pageArray.add(OnlineChatFragment.getInstance())
        pageArray.add(OfflineChatFragment.getInstance())
        iReceiver = Receiver()
        val iFilter = IntentFilter()
        iFilter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(iReceiver, iFilter)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        AudioManagerMessage(false, 4)
        AudioManagerCenter.onAudioManager(4)

        // A missing network only triggers a warning toast; the screen still builds.
        if (!NetworkUtils.hasNetwork(this)) {
            runOnUiThread { Tip.showToast(this@T3ChatMainActivity, this@T3ChatMainActivity.resources.getString(R.string.t3_chat_network_error)) }
        }

        vpContent = findViewById(R.id.vp_content)
        // getItem returns pageArray[position], so the pager has exactly as many pages as initData
        // added.
        vpContent!!.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = pageArray[position]

            override fun getCount(): Int = pageArray.size
        }
        (findViewById<TextView>(R.id.tv_title)).text = getString(R.string.t3_chat_online_translate)
        llVoice = findViewById(R.id.ll_talk_bg)
        ivVoice = findViewById(R.id.iv_voice)
        tvA = findViewById(R.id.tv_a)
        tvB = findViewById(R.id.tv_b)
        // Runs after tvA and tvB are looked up; before that, the safe calls would leave the labels
        // untouched.
        refreshView()

        (findViewById<RadioGroup>(R.id.rg_menu).getChildAt(0) as RadioButton).isChecked = true

        if ("pomp_chat" == "yuenan") {
            rlYn = findViewById(R.id.rl_yn)
            rlYn!!.visibility = View.VISIBLE
            (findViewById<ClearEditText>(R.id.edit_content)).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                // Stores the typed text in the draft for the current mode, so switching pages does
                // not lose it.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (isOnLine) {
                        aContent = s?.toString() ?: ""
                    } else {
                        bContent = s?.toString() ?: ""
                    }
                }
            })

            findViewById<ImageView>(R.id.iv_change).setOnClickListener {
                change()
            }

            // If EventClickUtils.click() returns false, the tap is dropped before the keyboard is
            // hidden.
            findViewById<TextView>(R.id.tv_translate).setOnClickListener {
                if (!EventClickUtils.click()) {
                    return@setOnClickListener
                }

                val m = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                //隐藏软键盘
                m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)

                // Online text translation needs a network. In both modes the A and B languages are
                // passed with non-null assertions, as source and target.
                if (isOnLine) {
                    if (!NetworkUtils.hasNetwork(this@T3ChatMainActivity)) {
                        Tip.showToast(this@T3ChatMainActivity, this@T3ChatMainActivity.resources.getString(R.string.t3_chat_network_error))
                        return@setOnClickListener
                    }

                    OnlineChatFragment.getInstance().onTextTranslate((findViewById<ClearEditText>(R.id.edit_content)).text.toString(), getAKeyLanguage()!!, getBKeyLanguage()!!)
                } else {
                    OfflineChatFragment.getInstance().onTextTranslate((findViewById<ClearEditText>(R.id.edit_content)).text.toString(), getAKeyLanguage()!!, getBKeyLanguage()!!)
                }
            }
        }
    }

    override fun initEvent() {
        if ("pomp_chat" == "ebook" || "pomp_chat" == "education") {
            // Returning true consumes ACTION_DOWN, which Android requires for this view to receive
            // the matching ACTION_UP that calls onTouchCancel.
            findViewById<ImageView>(R.id.img_a).setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> onTouchAClick()
                    MotionEvent.ACTION_UP -> onTouchCancel()
                }


                true
            }

            findViewById<ImageView>(R.id.img_b).setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> onTouchBClick()
                    MotionEvent.ACTION_UP -> onTouchCancel()
                }

                true
            }
        }

        // Cancels the fragment for the current mode before opening a picker. Online,
        // LanguageSelectActivity receives the history ids and the current A id under request 1,
        // and isAorB is set to 0. Offline, ChoiceOfflineLanguageActivity receives both saved
        // offline codes (defaults 0 and 3) under request 2, and the result sets both languages.
        findViewById<LinearLayout>(R.id.ll_a_language).setOnClickListener {
            if (isOnLine) {
                OnlineChatFragment.getInstance().onCancel()

                val intent = Intent(this@T3ChatMainActivity, LanguageSelectActivity::class.java)
                val aId = getLanguagesId(LangHistoryHelper(this@T3ChatMainActivity).historyBLangList)
                intent.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID, aId)
                intent.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, getAKeyLanguage()!!.id)
                this@T3ChatMainActivity.startActivityForResult(intent, 1)
                isAorB = 0
            } else {
                OfflineChatFragment.getInstance().onCancel()

                val intent = Intent(this@T3ChatMainActivity, ChoiceOfflineLanguageActivity::class.java)
                intent.putExtra("request_choicofflinelanguagefrom", SpUtil.getInt(this@T3ChatMainActivity, "a_off_line_language_code", 0))
                intent.putExtra("request_choicofflinelanguageto", SpUtil.getInt(this@T3ChatMainActivity, "b_off_line_language_code", 3))
                this@T3ChatMainActivity.startActivityForResult(intent, 2)
            }
        }

        // Same flow as the A label. Online it preselects the current B id and sets isAorB to 1;
        // the offline branch is identical to the A label's.
        findViewById<LinearLayout>(R.id.ll_b_language).setOnClickListener {
            if (isOnLine) {
                OnlineChatFragment.getInstance().onCancel()

                val intent = Intent(this@T3ChatMainActivity, LanguageSelectActivity::class.java)
                val bId = getLanguagesId(LangHistoryHelper(this@T3ChatMainActivity).historyBLangList)
                intent.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID, bId)
                intent.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, getBKeyLanguage()!!.id)
                this@T3ChatMainActivity.startActivityForResult(intent, 1)
                isAorB = 1
            } else {
                OfflineChatFragment.getInstance().onCancel()

                val intent = Intent(this@T3ChatMainActivity, ChoiceOfflineLanguageActivity::class.java)
                intent.putExtra("request_choicofflinelanguagefrom", SpUtil.getInt(this@T3ChatMainActivity, "a_off_line_language_code", 0))
                intent.putExtra("request_choicofflinelanguageto", SpUtil.getInt(this@T3ChatMainActivity, "b_off_line_language_code", 3))
                this@T3ChatMainActivity.startActivityForResult(intent, 2)
            }
        }

        vpContent!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // On every page switch, recording in both fragments is cancelled before isOnLine
                // is flipped. A session begun under one mode never continues under the other.
                isChange = false
                (findViewById<RadioGroup>(R.id.rg_menu).getChildAt(position) as RadioButton).isChecked = true
                if (position == 0) {
                    OnlineChatFragment.getInstance().onCancel()
                    OfflineChatFragment.getInstance().onCancel()
                    isOnLine = true
                    (findViewById<TextView>(R.id.tv_title)).text = getString(R.string.t3_chat_online_translate)

                    if ("pomp_chat" == "yuenan") {
                        (findViewById<ClearEditText>(R.id.edit_content)).setText(aContent)
                    }
                } else {
                    OfflineChatFragment.getInstance().onCancel()
                    OnlineChatFragment.getInstance().onCancel()
                    isOnLine = false
                    (findViewById<TextView>(R.id.tv_title)).text = getString(R.string.t3_chat_leave_translate)

                    if ("pomp_chat" == "yuenan") {
                        (findViewById<ClearEditText>(R.id.edit_content)).setText(bContent)
                    }
                }

                // The language getters read the online or offline property according to isOnLine,
                // so the labels must be refreshed after the flag changes.
                refreshView()
            }
        })

        (findViewById<LinearLayout>(R.id.ll_left)).setOnClickListener { showBackDialog() }
    }

    override fun pause() {

    }

    /**
     * Pairs with the registerReceiver call in initData.
     */
    override fun release() {
        unregisterReceiver(iReceiver)
    }

    override fun refresh() {

    }

    override fun initPresenter(): IPresenter? = null

    /**
     * viewEnable(false) runs first, so the pickers, back button, text input and swiping stay
     * locked until the ACTION_UP triggers onTouchCancel, even when the network check below returns
     * early. Offline presses are handled by showDialog(true).
     */
    override fun onTouchAClick() {
        viewEnable(false)

        if (!isOnLine) {
            showDialog(true)
        } else {
            // With no network the fragment is never told about the press. The later onTouchCancel
            // also stops before calling the fragment, for the same reason.
            if (!NetworkUtils.hasNetwork(this)) {
                runOnUiThread { Tip.showToast(this@T3ChatMainActivity, this@T3ChatMainActivity.resources.getString(R.string.network_error)) }
                return
            }

            llVoice?.visibility = View.VISIBLE
            val animationDrawable = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
            ivVoice?.setImageDrawable(animationDrawable)
            animationDrawable.start()

            OnlineChatFragment.getInstance().onTouchA()
        }
    }

    /**
     * Locks the same controls as viewEnable(false), here one by one, and also sets isClick.
     * Offline presses are handled by showDialog(false).
     */
    override fun onTouchBClick() {
        (findViewById<ClearEditText>(R.id.edit_content)).isEnabled = false
        (findViewById<TextView>(R.id.tv_translate)).isEnabled = false
        isClick = true
        (findViewById<LinearLayout>(R.id.ll_left)).isEnabled = false
        vpContent?.setCanScroll(false)
        (findViewById<LinearLayout>(R.id.ll_a_language)).isEnabled = false
        (findViewById<LinearLayout>(R.id.ll_b_language)).isEnabled = false

        if (!isOnLine) {
            showDialog(false)
        } else {
            if (!NetworkUtils.hasNetwork(this)) {
                runOnUiThread { Tip.showToast(this@T3ChatMainActivity, this@T3ChatMainActivity.resources.getString(R.string.t3_chat_network_error)) }
                return
            }

            llVoice?.visibility = View.VISIBLE
            val animationDrawable = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
            ivVoice?.setImageDrawable(animationDrawable)
            animationDrawable.start()

            OnlineChatFragment.getInstance().onTouchB()
        }
    }

    /**
     * The release handler re-enables navigation, the language pickers and text input, then stops
     * the voice animation. The view is reset to its first frame.
     */
    override fun onTouchCancel() {
        (findViewById<ClearEditText>(R.id.edit_content)).isEnabled = true
        (findViewById<TextView>(R.id.tv_translate)).isEnabled = true
        (findViewById<LinearLayout>(R.id.ll_left)).isEnabled = true
        vpContent?.setCanScroll(true)
        (findViewById<LinearLayout>(R.id.ll_a_language)).isEnabled = true
        (findViewById<LinearLayout>(R.id.ll_b_language)).isEnabled = true

        // A new AnimationDrawable is fetched here. The image is set to its first frame, so the
        // view shows a still picture after release.
        llVoice?.visibility = View.GONE
        val animationDrawable = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
        ivVoice?.setImageDrawable(animationDrawable.getFrame(0))
        animationDrawable.stop()

        // The cancel reaches OnlineChatFragment only when the network is up. It reaches
        // OfflineChatFragment only when both packets for the current A and B ids have state 4,
        // which is the same condition showDialog requires before it starts offline recording.
        if (isOnLine) {
            if (!NetworkUtils.hasNetwork(this)) {
                runOnUiThread { Tip.showToast(this@T3ChatMainActivity, this@T3ChatMainActivity.resources.getString(R.string.t3_chat_network_error)) }
                return
            }

            OnlineChatFragment.getInstance().onTouchCancel()
        } else {
            if (OfflineUtils.getPacket(this, getAKeyLanguage()?.id ?: 0)?.state == 4 &&
                    OfflineUtils.getPacket(this, getBKeyLanguage()?.id ?: 3)?.state == 4) {
                OfflineChatFragment.getInstance().onTouchCancel()
            }
        }
    }

    /**
     * _isAOrB picks between A (true) and B (false). Recording starts only if the packets for both
     * current ids exist and have state 4 (missing ids fall back to 0 and 3). Otherwise a dialog
     * offers to open OfflineFileManageActivity.
     */
    private fun showDialog(_isAOrB: Boolean) {
        val packet: LocalPacket? = OfflineUtils.getPacket(this, getAKeyLanguage()?.id ?: 0)
        val bPacket: LocalPacket? = OfflineUtils.getPacket(this, getBKeyLanguage()?.id ?: 3)
        if (packet != null && packet.state == 4 && bPacket != null && bPacket.state == 4) {
            // Runs once per install, guarded by the "isInit" pref. It reloads the saved offline
            // codes into the offline property, setting A before B, so that B is derived from the
            // new A.
            if (!PrefsUtil.getPrefs(this, "isInit", false)) {
                PrefsUtil.setPrefs(this, "isInit", true)

                val a = SpUtil.getInt(this, "a_off_line_language_code", 0)
                val b = SpUtil.getInt(this, "b_off_line_language_code", 3)
                setAKeyLanguage(OfflineLanguageUtils.getOfflineAlanguage(this, a, b))
                setBKeyLanguage(OfflineLanguageUtils.getOfflineBlanguage(this, a, b))
            }

            if (_isAOrB) {
                if (packet.state == 5 || bPacket.state == 5) {
                    Tip.showToast(this@T3ChatMainActivity, "正在初始化")
                    return
                } else {
                    llVoice?.visibility = View.VISIBLE
                    val animationDrawable = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                    ivVoice?.setImageDrawable(animationDrawable)
                    animationDrawable.start()
                    OfflineChatFragment.getInstance().onTouchA()
                }
            } else {
                if (packet.state == 5 || bPacket.state == 5) {
                    Tip.showToast(this@T3ChatMainActivity, "正在初始化")
                    return
                } else {
                    llVoice?.visibility = View.VISIBLE
                    val animationDrawable = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                    ivVoice?.setImageDrawable(animationDrawable)
                    animationDrawable.start()
                    OfflineChatFragment.getInstance().onTouchB()
                }
            }

            // Re-enables the controls right after offline recording starts, so during an offline
            // press they become usable while the finger is still down.
            viewEnable(true)
        } else {
            dialog = Dialog(this, R.style.t3_chat_dialog_activity)
            dialog!!.setContentView(R.layout.t3_chat_view_dialog)
            dialog!!.setCanceledOnTouchOutside(false)

            dialog!!.show()

            (dialog!!.findViewById<TextView>(R.id.tv_content)).text = resources.getString(R.string.t3_chat_no_download_offline)
            (dialog!!.findViewById<Button>(R.id.btn_cancel)).text = resources.getString(R.string.t3_chat_no)
            (dialog!!.findViewById<Button>(R.id.btn_ok)).text = resources.getString(R.string.t3_chat_yes)
            // Both buttons re-enable the controls locked by the press. OK also clears isClick and
            // opens the offline file manager.
            dialog!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener { viewEnable(true);dialog!!.dismiss() }
            dialog!!.findViewById<Button>(R.id.btn_ok).setOnClickListener {
                isClick = false
                viewEnable(true)
                dialog!!.dismiss()
                startActivity(Intent(this@T3ChatMainActivity, OfflineFileManageActivity::class.java)) }
        }
    }

    /**
     * Stores the listener in keyListener.
     */
    fun setOnKeyTouchListener(onKeyTouchListener: OnKeyTouchListener) {
        keyListener = onKeyTouchListener
    }

    /**
     * The calls the activity makes on its chat pages: press A or B, release, back, cancel, and
     * text translation with a source and target language.
     */
    interface OnKeyTouchListener {

        fun onTouchA()

        fun onTouchB()

        fun onTouchCancel()

        fun onBack()

        fun onCancel()

        fun onTextTranslate(msg: String, srcLanguage: Language, targetLanguage: Language)
    }

    /**
     * Copies the lang_id of each history entry, in list order. A null or empty list gives an empty
     * ArrayList, which is still put into the intent.
     */
    private fun getLanguagesId(set: List<LangSelHistoryEntity>?): ArrayList<Int> {
        val result = ArrayList<Int>()
        if (set != null && !set.isEmpty()) {
            for (langId in set.indices) {
                result.add(set[langId].lang_id)
            }
        }
        return result
    }

    /**
     * Example: the user taps the B label online, so isAorB becomes 1, and the picker returns id 5.
     * ConfigUtils.getLanguage(this, 5) is passed to setBKeyLanguage, which stores it and saves 5
     * under "b_language_code". A missing extra falls back to 0 for A and 3 for B.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            when (isAorB) {
                0 -> {
                    val confA = ConfigUtils.getLanguage(this, data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, 0) ?: 0)

                    setAKeyLanguage(confA)
                    refreshView()
                }
                1 -> {
                    val confB = ConfigUtils.getLanguage(this, data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, 3) ?: 3)

                    setBKeyLanguage(confB)
                    refreshView()
                }
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // A null data intent gives null ids, which fall back to 0 and 3. A is set before B, so
            // B is derived against the new A id.
            val aId = data?.getIntExtra("result_choicofflinelanguagefrom", 0)
            val bId = data?.getIntExtra("result_choicofflinelanguageto", 3)

            setAKeyLanguage(OfflineLanguageUtils.getOfflineAlanguage(this, aId ?: 0, bId ?: 3))

            setBKeyLanguage(OfflineLanguageUtils.getOfflineBlanguage(this, aId ?: 0, bId ?: 3))

            refreshView()
        }

        // Runs after every result, including cancelled ones, so a stale isAorB cannot apply a
        // later result to the wrong slot.
        isAorB = -1
    }

    /**
     * Cancel only closes the dialog. OK deletes the conversation record files, calls onBack on
     * both fragments and finishes the activity.
     */
    private fun showBackDialog() {
        dialog = Dialog(this, R.style.t3_chat_dialog_activity)
        dialog!!.setContentView(R.layout.t3_chat_view_back_dialog)
        dialog!!.setCanceledOnTouchOutside(false)

        dialog!!.show()

        (dialog!!.findViewById<TextView>(R.id.btn_cancel)).setOnClickListener { dialog?.dismiss() }
        (dialog!!.findViewById<TextView>(R.id.btn_ok)).setOnClickListener {
            dialog?.dismiss()
            FileUtils.deleteConvRecordFiles()
            OnlineChatFragment.getInstance().onBack()
            OfflineChatFragment.getInstance().onBack()
            finish()
        }
    }

    inner class Receiver : BroadcastReceiver() {
        /**
         * When the screen turns off, both fragments are cancelled, whichever page is showing.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Intent.ACTION_SCREEN_OFF == intent?.action) {
                OnlineChatFragment.getInstance().onCancel()
                OfflineChatFragment.getInstance().onCancel()
            }
        }
    }

    /**
     * Swaps A and B using copies of each language. Example: with A = 0 and B = 3 online, A becomes
     * 3 and B becomes 0. Offline, both values are derived from the swapped ids by OfflineUtils, so
     * both languages must be non-null. The swap is not written to SpUtil, so the saved codes keep
     * their earlier order.
     */
    private fun change() {
        var a: Language? = getBKeyLanguage()?.copy()
        var b: Language? = getAKeyLanguage()?.copy()

        if (isOnLine) {
            T3ChatApplication.getOnlineProperty()?.ALanguage(a)?.BLanguage(b)
        } else {
            T3ChatApplication.getOfflineProperty()?.ALanguage(OfflineUtils.getOfflineAlanguage(this, a!!.id, b!!.id))?.BLanguage(OfflineUtils.getOfflineBlanguage(this, a.id, b.id))
        }
        refreshView()
    }

    /**
     * Reads through the mode-aware getters, so it must run after any change to isOnLine or to the
     * languages. A null language shows an empty label.
     */
    private fun refreshView() {
        tvA?.text = getAKeyLanguage()?.name ?: ""
        tvB?.text = getBKeyLanguage()?.name ?: ""

        if ("pomp_chat" == "yuenan") {
            (findViewById<TextView>(R.id.tv_yn_a)).text = getAKeyLanguage()?.name ?: ""
            (findViewById<TextView>(R.id.tv_yn_b)).text = getBKeyLanguage()?.name ?: ""
        }
    }

    /**
     * Locks or unlocks everything that could change the mode or the languages during a recording:
     * text input, the translate button, back, swiping and both language labels.
     */
    private fun viewEnable(_isEnable: Boolean) {
        (findViewById<ClearEditText>(R.id.edit_content)).isEnabled = _isEnable
        (findViewById<TextView>(R.id.tv_translate)).isEnabled = _isEnable
        (findViewById<LinearLayout>(R.id.ll_left)).isEnabled = _isEnable
        vpContent?.setCanScroll(_isEnable)
        (findViewById<LinearLayout>(R.id.ll_a_language)).isEnabled = _isEnable
        (findViewById<LinearLayout>(R.id.ll_b_language)).isEnabled = _isEnable
    }
}
