/*
 * Hosts the chat screen: a pager with an online page (index 0) and an offline page (index 1), plus
 * the shared controls for language labels, language pickers, hold-to-talk and, in the yuenan
 * flavor, a typed-text area. Language choices are stored through SpUtil under separate online and
 * offline key pairs. isOnLine picks which pair is read, and isChange swaps the A and B roles when
 * they are read. Each user action is forwarded to the single OnKeyTouchListener registered through
 * setOnKeyTouchListener. Picker results return through onActivityResult, and a screen-off receiver
 * registered in initData and unregistered in release cancels the listener's work.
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
import com.fenrorex.chat.activity.ChoiceOfflineLanguageActivity
import com.fenrorex.chat.activity.conversation.manager.OfflineFileManageActivity
import com.fenrorex.chat.offline.utils.OfflineChatUtils
import com.fenrorex.chat.offline.utils.OfflineUtils
import com.fenrorex.chat.online.db.LangHistoryHelper
import com.fenrorex.chat.online.entity.LangSelHistoryEntity
import com.fenrorex.chat.util.LanguageUtils
import com.fenrorex.moui.common.utils.SpUtil
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.t3.chat.base.IViewPager
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.t3.chat.base.Tip
import com.fenrorex.t3.chat.language.LanguageSelectActivity
import com.fenrorex.t3.chat.offline.OfflineChatFragment
import com.fenrorex.t3.chat.online.OnlineChatFragment
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.NetworkUtils

/**
 * 主界面
 */
@Route(path = "/chat_modulel_yuenan/main")
class MainActivity : BaseActivity<IPresenter>() {
    override fun setContentView(): Int {
        return R.layout.t3_chat_activity_main
    }

    /**
     * The pager whose page index decides the mode. onPageSelected treats 0 as online and anything
     * else as offline, so that order must match pageArray.
     */
    private var vpContent: IViewPager? = null
    /**
     * The page fragments, filled in initData in the order online then offline. The adapter in
     * initViews reads them by position, so they must be added before the pager asks for items.
     */
    private val pageArray = ArrayList<Fragment>()

    /**
     * 说话的View
     */
    private var llVoice: LinearLayout? = null

    /**
     * 动画View
     */
    private var ivVoice: ImageView? = null
    /**
     * The only receiver of every action. Each call goes through ?., so events raised before
     * setOnKeyTouchListener are dropped without error.
     */
    private var keyListener: OnKeyTouchListener? = null
    /**
     * The A and B language labels. They are rewritten from the online or offline keys on page
     * change, swap and picker result, and show the swapped order while isChange is true.
     */
    private var tvA: TextView? = null
    private var tvB: TextView? = null
    /**
     * Which online picker is open: 0 for A, 1 for B, -1 for none. onActivityResult reads it for
     * request code 1 and then resets it to -1. The offline picker never sets it.
     */
    private var isAorB = -1
    /**
     * True while the online page is shown. It chooses the key pair, the network checks, and which
     * typed-text buffer the watcher writes.
     */
    private var isOnLine = true
    /**
     * Holds whichever dialog showDialog or showBackDialog created last. Each call overwrites it,
     * and the button handlers dismiss it through this field.
     */
    private var dialog: Dialog? = null
    private var iReceiver: BroadcastReceiver? = null

    /**
     * Adds the pages in pager order and registers the screen-off receiver. release() unregisters
     * that same receiver, so the two calls must stay paired.
     */
    override fun initData() {
        pageArray.add(OnlineChatFragment.getInstance())
        pageArray.add(OfflineChatFragment.getInstance())
        iReceiver = Receiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(iReceiver, filter)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // Without a network this only warns; the pager and controls are still built.
        if (!NetworkUtils.hasNetwork(this)) {
            runOnUiThread { Tip.showToast(this, resources.getString(R.string.t3_chat_network_error)) }
        }

        vpContent = f(com.fenrorex.t3.chat.R.id.vp_content)
        vpContent!!.apply {
            // Returns the fragment instances held in pageArray instead of creating new ones, so
            // every page keeps the object added in initData.
            adapter = object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    return pageArray[position]
                }

                override fun getCount(): Int {
                    return pageArray.size
                }
            }
        }
        // The screen starts on the online title, matching page 0 and isOnLine's initial value of
        // true.
        f<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_online_translate)

        llVoice = f(com.fenrorex.t3.chat.R.id.ll_talk_bg)
        ivVoice = f(R.id.iv_voice)
        tvA = f(com.fenrorex.t3.chat.R.id.tv_a)
        tvB = f(com.fenrorex.t3.chat.R.id.tv_b)

        // Looks up the stored id, defaulting to 0 for A and 3 for B. If ConfigUtils finds no
        // language, the label shows an empty string.
        tvA?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "a_language_code", 0))?.name ?: ""
        tvB?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "b_language_code", 3))?.name ?: ""

        // Checks the first menu button so the tab bar matches the initial page 0. onPageSelected
        // keeps it in sync afterwards.
        findViewById<RadioGroup>(R.id.rg_menu).apply {
            (getChildAt(0) as RadioButton).isChecked = true
        }

        // Only the yuenan flavor shows the text-entry panel with its own label pair, swap button
        // and translate button; in other flavors rlYn stays null.
        if (BuildConfig.FLAVOR == "yuenan") {
            rlYn = findViewById(com.fenrorex.t3.chat.R.id.rl_yn)
            rlYn!!.visibility = View.VISIBLE
            findViewById<ClearEditText>(R.id.edit_content).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Typed text is kept separately per mode and restored into the edit field when the
                // page changes. Which buffer is written depends on isOnLine at the time of typing.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    LogUtils.d("------>" + isOnLine + "----->" + s)
                    if (isOnLine) {
                        aContent = (s?.toString() ?: "")
                    } else {
                        bContent = (s?.toString() ?: "")
                    }
                }
            })
            // These yuenan labels mirror tvA and tvB and start from the same online keys and
            // defaults.
            findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "a_language_code", 0))?.name
                    ?: ""
            findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "b_language_code", 3))?.name
                    ?: ""

            // Each tap flips isChange and reads the keys crosswise without rewriting the stored
            // ids. Example: online, a_language_code=0 and b_language_code=3; the first tap shows
            // id 3's name on A and id 0's on B and passes (3, 0) to onPropertiesChange; a second
            // tap restores (0, 3).
            findViewById<ImageView>(R.id.iv_change).setOnClickListener {
                if (!isChange) {
                    isChange = true
                    if (isOnLine) {
                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_language_code", 3))?.name
                                ?: ""
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_language_code", 0))?.name
                                ?: ""
                        tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_language_code", 3))?.name
                                ?: ""
                        tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_language_code", 0))?.name
                                ?: ""
                    } else {
                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))?.name
                                ?: ""
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))?.name
                                ?: ""
                        tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))?.name
                                ?: ""
                        tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))?.name
                    }

                } else {
                    isChange = false
                    if (isOnLine) {

                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_language_code", 0))?.name
                                ?: ""
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_language_code", 3))?.name
                                ?: ""
                        tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_language_code", 0))?.name
                                ?: ""
                        tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_language_code", 3))?.name
                                ?: ""

                    } else {
                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))?.name
                                ?: ""
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))?.name
                                ?: ""
                        tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))?.name
                                ?: ""
                        tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))?.name
                                ?: ""
                    }

                }
                // Rebuilds source and target with the same swap rule used for the labels, so the
                // listener's pair matches what is shown. A failed lookup throws at !!.
                if (isOnLine) {
                    val a = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, if (!isChange) "a_language_code" else "b_language_code", if (!isChange) 0 else 3))
                    val b = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, if (!isChange) "b_language_code" else "a_language_code", if (!isChange) 3 else 0))
                    keyListener?.onPropertiesChange(a!!, b!!)
                } else {
                    // Offline languages come from OfflineChatUtils, which takes both stored ids,
                    // source first and target second, with the same swap applied.
                    val a = OfflineChatUtils.getOfflineAlanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, if (!isChange) "a_off_line_language_code" else "b_off_line_language_code", if (!isChange) 0 else 3),
                            SpUtil.getInt(this@MainActivity, if (!isChange) "b_off_line_language_code" else "a_off_line_language_code", if (!isChange) 3 else 0))
                    val b = OfflineChatUtils.getOfflineBlanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, if (!isChange) "a_off_line_language_code" else "b_off_line_language_code", if (!isChange) 0 else 3),
                            SpUtil.getInt(this@MainActivity, if (!isChange) "b_off_line_language_code" else "a_off_line_language_code", if (!isChange) 3 else 0))
                    keyListener?.onPropertiesChange(a!!, b!!)
                }
            }
            // Sends the typed text with the current direction. Online mode needs a network;
            // offline mode does not check one.
            findViewById<TextView>(R.id.tv_translate).setOnClickListener {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                if (isOnLine) {
                    if (!NetworkUtils.hasNetwork(this@MainActivity)) {
                        Tip.showToast(this@MainActivity, resources.getString(R.string.t3_chat_network_error))
                        return@setOnClickListener
                    }
                    val a = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, if (!isChange) "a_language_code" else "b_language_code", if (!isChange) 0 else 3))!!
                    val b = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, if (!isChange) "b_language_code" else "a_language_code", if (!isChange) 3 else 0))!!
                    // Re-reads the field at click time, so the sent text is exactly what is
                    // displayed, even if the watcher last wrote the other buffer.
                    aContent = findViewById<ClearEditText>(R.id.edit_content).text.toString()
                    keyListener?.onTextTranslate(isChange, aContent, a, b)
                } else {
                    val a = OfflineChatUtils.getOfflineAlanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, if (!isChange) "a_off_line_language_code" else "b_off_line_language_code", if (!isChange) 0 else 3),
                            SpUtil.getInt(this@MainActivity, if (!isChange) "b_off_line_language_code" else "a_off_line_language_code", if (!isChange) 3 else 0))
                    val b = OfflineChatUtils.getOfflineBlanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, if (!isChange) "a_off_line_language_code" else "b_off_line_language_code", if (!isChange) 0 else 3),
                            SpUtil.getInt(this@MainActivity, if (!isChange) "b_off_line_language_code" else "a_off_line_language_code", if (!isChange) 3 else 0))
                    // The offline branch stores the typed text in bContent, so the offline page
                    // restores it in onPageSelected.
                    bContent = findViewById<ClearEditText>(R.id.edit_content).text.toString()
                    keyListener?.onTextTranslate(isChange, bContent, a!!, b!!)
                }
            }
        }
    }

    /**
     * Found and shown only in the yuenan flavor; it stays null elsewhere.
     */
    private var rlYn: RelativeLayout? = null

    /**
     * True while A and B are swapped for display and translation. Only the swap button sets it,
     * and every page change resets it to false; the stored ids are never exchanged.
     */
    private var isChange = false
    /**
     * Typed text kept per mode: aContent for online, bContent for offline. Written by the watcher
     * and the translate button, and restored into the field by onPageSelected.
     */
    private var aContent = ""
    private var bContent = ""
    override fun initEvent() {

        // Hold-to-talk buttons are wired only in the ebook and education flavors. A press on img_a
        // records side A and a press on img_b records side B.
        if (BuildConfig.FLAVOR == "ebook" || BuildConfig.FLAVOR == "education") {
            f<ImageView>(com.fenrorex.t3.chat.R.id.img_a).setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> onTouchAClick()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchCancel()
                }
                // Returning true consumes the whole gesture, so DOWN starts recording and UP ends
                // it, as does a gesture that the system cancels.
                true
            }
            f<ImageView>(com.fenrorex.t3.chat.R.id.img_b).setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> onTouchBClick()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchCancel()
                }
                true
            }
        }

        // Cancels the listener's current work first, then opens a picker. Online mode uses
        // LanguageSelectActivity with request code 1; offline mode uses
        // ChoiceOfflineLanguageActivity with request code 2.
        f<LinearLayout>(R.id.ll_a_language).setOnClickListener {
            keyListener?.onCancel()
            if (isOnLine) {
                val it = Intent(this@MainActivity, LanguageSelectActivity::class.java)
                // The history is passed as a plain id list built by getLanguagesId.
                it.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID, getLanguagesId(LangHistoryHelper(this@MainActivity).historyBLangList))
                // The preselected id follows the swap: while isChange is true, the A picker
                // preselects the id stored under b_language_code.
                it.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, SpUtil.getInt(this@MainActivity, if (!isChange) "a_language_code" else "b_language_code", if (!isChange) 0 else 3))
                LogUtils.d("LanguageSelectActivity---->A:" + SpUtil.getInt(this@MainActivity, "a_language_code", 0) + "----->B:" +
                        SpUtil.getInt(this@MainActivity, "b_language_code", 0))
                startActivityForResult(it, 1)
                // Marks which side the result belongs to. The result arrives later in
                // onActivityResult, so setting this after startActivityForResult is in time.
                isAorB = 0
            } else {
                val it = Intent(this@MainActivity, ChoiceOfflineLanguageActivity::class.java)
                // The offline picker starts from the offline keys it writes back on its result.
                it.putExtra("request_choicofflinelanguagefrom", SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))
                it.putExtra("request_choicofflinelanguageto", SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))
                startActivityForResult(it, 2)

            }
        }

        // Mirrors the A button but sets isAorB to 1. Offline mode opens the same picker with the
        // same extras as A, and that picker returns both ids at once.
        f<LinearLayout>(R.id.ll_b_language).setOnClickListener {
            keyListener?.onCancel()
            if (isOnLine) {
                val it = Intent(this@MainActivity, LanguageSelectActivity::class.java)
                it.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID, getLanguagesId(LangHistoryHelper(this@MainActivity).historyBLangList))
                // The preselected id follows the swap, as in the A picker.
                it.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, SpUtil.getInt(this@MainActivity, if (!isChange) "b_language_code" else "a_language_code", if (!isChange) 3 else 0))
                LogUtils.d("LanguageSelectActivity---->A:" + SpUtil.getInt(this@MainActivity, "a_language_code", 0) + "----->B:" +
                        SpUtil.getInt(this@MainActivity, "b_language_code", 0))
                startActivityForResult(it, 1)
                isAorB = 1
            } else {
                val it = Intent(this@MainActivity, ChoiceOfflineLanguageActivity::class.java)
                it.putExtra("request_choicofflinelanguagefrom", SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))
                it.putExtra("request_choicofflinelanguageto", SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))
                startActivityForResult(it, 2)
            }
        }
        // Switching pages switches mode: it updates isOnLine, the title and the labels, restores
        // the typed text, and then cancels the listener's current work.
        vpContent!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Any swap is dropped on a page change, so the labels below read the unswapped
                // keys.
                isChange = false

                // Keeps the tab bar in step when the user swipes instead of tapping a tab.
                findViewById<RadioGroup>(R.id.rg_menu).apply {
                    (getChildAt(position) as RadioButton).isChecked = true
                }
                if (position == 0) {
                    isOnLine = true
                    // The listener is told about the online view before the labels are rewritten.
                    // On the offline path, offlineVisibility comes after them.
                    keyListener?.onlineVisibility()
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_online_translate)
                    tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_language_code", 0))!!.name
                    tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_language_code", 3))!!.name
                    if (BuildConfig.FLAVOR == "yuenan") {
                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_language_code", 0))?.name
                                ?: ""
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_language_code", 3))?.name
                                ?: ""
                        // isOnLine is already true here, so the text watcher fired by setText
                        // writes the same text back into aContent rather than bContent.
                        findViewById<ClearEditText>(R.id.edit_content).setText(aContent)
                    }
                } else {
                    isOnLine = false
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_leave_translate)
                    // Offline labels also go through ConfigUtils, but they use the offline keys
                    // and defaults (0 and 3).
                    tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))!!.name
                    tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))!!.name

                    if (BuildConfig.FLAVOR == "yuenan") {
                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))?.name
                                ?: ""
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))?.name
                                ?: ""
                        // isOnLine was set to false above, so the watcher fired by setText writes
                        // into bContent.
                        findViewById<ClearEditText>(R.id.edit_content).setText(bContent)
                    }
                    keyListener?.offlineVisibility()

                }
                // Runs after either branch, so every page change ends with onCancel.
                keyListener?.onCancel()

            }
        })

        // The back area asks for confirmation before finishing; see showBackDialog.
        findViewById<LinearLayout>(R.id.ll_left).setOnClickListener {
            showBackDialog()
        }
    }

    override fun pause() {
    }

    /**
     * This screen uses no presenter.
     */
    override fun initPresenter(): IPresenter? {
        return null
    }

    /**
     * Unregisters the receiver from initData. Android throws IllegalArgumentException if it was
     * never registered, so initData must have run first.
     */
    override fun release() {
        setIsCancelConvDialog(false)
        unregisterReceiver(iReceiver)
    }

    override fun refresh() {
    }

    /**
     * True while a hold-to-talk press is active. It blocks a second start until onTouchCancel
     * clears it.
     */
    private var isClick = false
    /**
     * Locks back, both pickers, the text field, the translate button and pager swiping, so the
     * mode and languages cannot change while recording. It then starts recording through
     * showDialog(true) offline or directly online. If isClick is already set, it unlocks and
     * cancels instead.
     */
    override fun onTouchAClick() {
        LogUtils.d("onTouchAClick")
        if (!isClick) {
            isClick = true
            findViewById<LinearLayout>(R.id.ll_left).isEnabled = false
            f<LinearLayout>(R.id.ll_a_language).isEnabled = false
            f<LinearLayout>(R.id.ll_b_language).isEnabled = false
            f<ClearEditText>(R.id.edit_content).isEnabled = false
            f<TextView>(R.id.tv_translate).isEnabled = false

            vpContent?.setCanScroll(false)
            // Offline mode checks language packs in showDialog before recording. Online mode needs
            // a network. If there is none, the method returns with isClick already true and the
            // controls left disabled, and the release (onTouchCancel) restores them.
            if (!isOnLine) showDialog(true)
            else {
                if (!NetworkUtils.hasNetwork(this)) {
                    runOnUiThread { Tip.showToast(this, resources.getString(R.string.network_error)) }
                    return
                }
                // The voice panel and a fresh animation are shown before onTouchA, so the feedback
                // appears as recording starts.
                llVoice?.visibility = View.VISIBLE
                val animation = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                ivVoice?.setImageDrawable(animation)
                animation.start()
                keyListener?.onTouchA()
            }
        } else {
            f<ClearEditText>(R.id.edit_content).isEnabled = true
            f<TextView>(R.id.tv_translate).isEnabled = true
            isClick = false
            onTouchCancel()
        }
    }

    /**
     * Same flow as onTouchAClick, but it starts side B through showDialog(false) or onTouchB.
     */
    override fun onTouchBClick() {
        LogUtils.d("onTouchBClick")
        if (!isClick) {
            f<ClearEditText>(R.id.edit_content).isEnabled = false
            f<TextView>(R.id.tv_translate).isEnabled = false
            isClick = true

            findViewById<LinearLayout>(R.id.ll_left).isEnabled = false
            vpContent?.setCanScroll(false)
            f<LinearLayout>(R.id.ll_a_language).isEnabled = false
            f<LinearLayout>(R.id.ll_b_language).isEnabled = false
            if (!isOnLine) showDialog(false)
            else {
                if (!NetworkUtils.hasNetwork(this)) {
                    runOnUiThread { Tip.showToast(this, resources.getString(R.string.t3_chat_network_error)) }
                    return
                }
                llVoice?.visibility = View.VISIBLE
                val animation = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                ivVoice?.setImageDrawable(animation)
                animation.start()
                keyListener?.onTouchB()
            }
        } else {
            f<ClearEditText>(R.id.edit_content).isEnabled = true
            f<TextView>(R.id.tv_translate).isEnabled = true
            isClick = false
            onTouchCancel()

        }
    }

    /**
     * Undoes everything the press handlers disable, hides the voice panel and tells the listener
     * to cancel. It is safe to call with no press active, since it only re-enables views and
     * resets state.
     */
    override fun onTouchCancel() {
        isClick = false
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
        vpContent?.setCanScroll(true)
        f<LinearLayout>(R.id.ll_a_language).isEnabled = true
        f<LinearLayout>(R.id.ll_b_language).isEnabled = true
        f<ClearEditText>(R.id.edit_content).isEnabled = true
        f<TextView>(R.id.tv_translate).isEnabled = true

        llVoice?.visibility = View.GONE
        // A new drawable instance is loaded, and its first frame replaces the running animation on
        // ivVoice. stop() then acts on that new instance.
        val animation = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
        ivVoice?.setImageDrawable(animation.getFrame(0))
        animation.stop()
        keyListener?.onTouchCancel()
    }

    /**
     * isAOrB true starts side A and false starts side B. Recording starts only if both offline
     * packets pass the state check; otherwise a download prompt is shown.
     */
    private fun showDialog(isAOrB: Boolean) {
        // Reads the stored offline ids. Only when a key is missing does the default come from
        // LanguageUtils, using arguments 0 and 3.
        val packet = OfflineUtils.getPacket(this, SpUtil.getInt(this, "a_off_line_language_code", LanguageUtils.getOfflineAlanguage(this, 0, 3).id))
        val bPacket = OfflineUtils.getPacket(this, SpUtil.getInt(this, "b_off_line_language_code", LanguageUtils.getOfflineBlanguage(this, 0, 3).id))
        // 两个离线语言包都已下载才开始录音，否则提示去下载
        if (packet != null && packet.state == 4 && bPacket != null && bPacket.state == 4) {
            if (isAOrB) {
                llVoice?.visibility = View.VISIBLE
                val animation = ContextCompat.getDrawable(this@MainActivity, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                ivVoice?.setImageDrawable(animation)
                animation.start()
                keyListener?.onTouchA()
            } else {
                llVoice?.visibility = View.VISIBLE
                val animation = ContextCompat.getDrawable(this@MainActivity, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                ivVoice?.setImageDrawable(animation)
                animation.start()
                keyListener?.onTouchB()
            }
        } else {
            // The prompt leaves the controls locked. With the touch listeners above, releasing the
            // button calls onTouchCancel and unlocks them.
            this@MainActivity.dialog = Dialog(this@MainActivity, R.style.t3_chat_dialog_activity)
            dialog!!.setContentView(R.layout.t3_chat_view_dialog)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.show()
            dialog!!.findViewById<TextView>(R.id.tv_content).text = resources.getString(R.string.t3_chat_no_download_offline)
            dialog!!.findViewById<Button>(R.id.btn_cancel).text = resources.getString(R.string.t3_chat_no)
            dialog!!.findViewById<Button>(R.id.btn_ok).text = resources.getString(R.string.t3_chat_yes)
            dialog!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dialog!!.dismiss() }
            dialog!!.findViewById<Button>(R.id.btn_ok).setOnClickListener {
                dialog!!.dismiss()
                // Yes opens the offline file manager. No only dismisses the dialog.
                startActivity(Intent(this@MainActivity, OfflineFileManageActivity::class.java))
            }
        }
    }

    /**
     * Callbacks from this screen to the page logic. onACode and onBCode carry newly picked ids,
     * onTextTranslate receives the current isChange, the text and the source and target, and
     * onPropertiesChange reports the order after a swap.
     */
    interface OnKeyTouchListener {
        fun onTouchA()
        fun onTouchB()
        fun onTouchCancel()
        fun onACode(id: Int)
        fun onBCode(id: Int)
        fun onBack()
        fun onCancel()
        fun onTextTranslate(onchange: Boolean, msg: String, srcLanguage: Language, targetLanguage: Language)
        fun onPropertiesChange(srcLanguage: Language, targetLanguage: Language)
        fun onlineVisibility()
        fun offlineVisibility()
    }


    /**
     * Keeps a single listener, so each call replaces the previous one.
     */
    fun setOnKeyTouchListener(onKeyTouchListener: OnKeyTouchListener) {
        keyListener = onKeyTouchListener
    }

    /**
     * Maps history entries to their lang_id values in order; a null or empty list gives an empty
     * list. Example: entries with lang_id 5 then 2 give [5, 2].
     */
    private fun getLanguagesId(list: List<LangSelHistoryEntity>?): ArrayList<Int> {
        val arrays = ArrayList<Int>()
        if (list != null && !list.isEmpty()) {
            for (index in list.indices)
                arrays.add(list[index].lang_id)
        }
        return arrays
    }

    /**
     * Request code 1 is the online picker, with isAorB naming the side. Request code 2 is the
     * offline picker, which returns both ids. Any other result, including a cancel, changes
     * nothing but the reset of isAorB.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            when (isAorB) {
                0 -> {
                    // A missing extra yields 0. id is null only when data is null, and the stored
                    // value then falls back to 0.
                    val id = data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, 0)
                    LogUtils.d("onActivityResult   A----->$id")
                    // The new id always goes to the unswapped A key, whatever isChange is. If a
                    // swap is active, the labels below show the unswapped order until the next
                    // swap tap or page change.
                    SpUtil.setInt(this@MainActivity, "a_language_code", id ?: 0)
                    LogUtils.d("onActivityResult spUtils----->" + SpUtil.getInt(this@MainActivity, "a_language_code", 0))
                    tvA?.text = ConfigUtils.getLanguage(this@MainActivity, id ?: 0)!!.name
                    keyListener?.onACode(id!!)
                    if (BuildConfig.FLAVOR == "yuenan") {
                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, id!!)?.name
                                ?: ""
                    }
                }
                1 -> {
                    // For B, both the missing-extra default and the null fallback are 3.
                    val id = data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, 3)
                    LogUtils.d("onActivityResult   B----->$id")
                    SpUtil.setInt(this@MainActivity, "b_language_code", id ?: 3)
                    LogUtils.d("onActivityResult spUtils----->" + SpUtil.getInt(this@MainActivity, "a_language_code", 0))
                    tvB?.text = ConfigUtils.getLanguage(this@MainActivity, id ?: 3)!!.name

                    keyListener?.onBCode(id!!)
                    if (BuildConfig.FLAVOR == "yuenan") {
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, id!!)?.name
                                ?: ""
                    }
                }
            }

        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Both offline ids are written together and reported through onACode and onBCode, A
            // first. The defaults are 0 and 3.
            val a = data!!.getIntExtra("result_choicofflinelanguagefrom", 0)
            val b = data.getIntExtra("result_choicofflinelanguageto", 3)
            SpUtil.setInt(this@MainActivity, "a_off_line_language_code", a)
            SpUtil.setInt(this@MainActivity, "b_off_line_language_code", b)
            tvA?.text = ConfigUtils.getLanguage(this@MainActivity, a)!!.name
            tvB?.text = ConfigUtils.getLanguage(this@MainActivity, b)!!.name
            keyListener?.onACode(a)
            keyListener?.onBCode(b)
        }
        // Cleared after every result, so a later result cannot be credited to a stale side.
        isAorB = -1
    }

    /**
     * Cancel only closes the dialog. OK closes it, notifies the listener through onBack and then
     * finishes the activity, in that order.
     */
    private fun showBackDialog() {
        this.dialog = Dialog(this, R.style.t3_chat_dialog_activity)
        dialog!!.setContentView(R.layout.t3_chat_view_back_dialog)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()
        dialog!!.findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dialog?.dismiss() }
        dialog!!.findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            dialog?.dismiss()
            keyListener?.onBack()
            finish()
        }
    }

    /**
     * An inner class, so it can reach keyListener. The filter in initData only adds screen-off,
     * and that action triggers onCancel.
     */
    inner class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Intent.ACTION_SCREEN_OFF == intent?.action) {
                keyListener?.onCancel()
            }
        }
    }
}
