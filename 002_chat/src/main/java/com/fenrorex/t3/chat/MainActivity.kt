/*
 * Runs the chat screen: a pager with an online page and an offline page, labels for the A and B
 * languages, and press-and-hold controls that start and stop voice capture. The page on screen
 * sets isOnLine, which decides which stored code keys are read (a_language_code/b_language_code
 * online, a_off_line_language_code/b_off_line_language_code offline, defaults 0 and 3) and which
 * language picker a label tap opens. Touches, picker results, screen-off broadcasts, key events
 * and the back dialog go to the one OnKeyTouchListener a fragment registers through
 * setOnKeyTouchListener. Until one is registered these calls are skipped, and key events fall back
 * to the base handling. The screen-off receiver is registered in initData and unregistered in
 * release, and initEvent needs vpContent set by initViews.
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
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.fenrorex.chat.activity.ChoiceOfflineLanguageActivity
import com.fenrorex.chat.activity.conversation.manager.OfflineFileManageActivity
import com.fenrorex.chat.online.db.LangHistoryHelper
import com.fenrorex.chat.online.entity.LangSelHistoryEntity
import com.fenrorex.chat.util.LanguageUtils
import com.fenrorex.chat.util.OfflineUtils
import com.fenrorex.moui.common.utils.SpUtil
import com.fenrorex.t3.chat.base.BaseActivity
import com.fenrorex.t3.chat.base.IViewPager
import com.fenrorex.t3.chat.base.Tip
import com.fenrorex.t3.chat.language.LanguageSelectActivity
import com.fenrorex.t3.chat.offline.OfflineChatFragment
import com.fenrorex.t3.chat.online.OnlineChatFragment
import com.fenrorex.travel3.common.mvp.IPresenter
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.NetworkUtils

// Flavour of this chat module, compared against the flavour-specific branches below.
private const val CHAT_MODULE = "t3_chat"

/**
 * ARouter registers this activity under the route string, so other modules can open it by path
 * rather than by class.
 */
@Route(path = "/chat_modulel_yuenan/main")
class MainActivity : BaseActivity<IPresenter>() {
    /**
     * Pager that can lock swiping through setCanScroll. It is locked while a recording is held so
     * the page, and with it isOnLine, cannot change mid-recording.
     */
    private var vpContent: IViewPager? = null
    /**
     * Page 0 is online and page 1 is offline. The page change listener maps position 0 to isOnLine
     * = true and any other position to false.
     */
    private val pageArray = ArrayList<Fragment>()
    /**
     * Overlay shown while a recording is held, with ivVoice holding its talk animation.
     */
    private var llVoice: LinearLayout? = null
    private var ivVoice: ImageView? = null
    /**
     * Single callback slot filled by setOnKeyTouchListener. Each use is null-safe, so touches,
     * picks and cancels do nothing until it is set.
     */
    private var keyListener: OnKeyTouchListener? = null
    private var tvA: TextView? = null
    private var tvB: TextView? = null
    /**
     * Records which side's online picker is open: -1 none, 0 for A, 1 for B. It is set when the
     * online picker is launched and reset to -1 after any result, so a later result is never
     * applied to a stale side.
     */
    private var isAorB = -1
    /**
     * True while page 0 is shown. It picks online or offline handling in the touch, picker and
     * translate paths.
     */
    private var isOnLine = true
    /**
     * Shared by showDialog and showBackDialog. Each call overwrites it, so its click handlers
     * dismiss the most recently created dialog.
     */
    private var dialog: Dialog? = null
    private var iReceiver: BroadcastReceiver? = null
    private var rlYn: RelativeLayout? = null
    /**
     * Swaps only what is shown and the direction of text translation. The stored a/b codes are
     * left unchanged, and each read picks its key by this flag.
     */
    private var isChange = false

    override fun setContentView(): Int {
        return R.layout.t3_chat_activity_main
    }

    override fun initData() {
        // The order of adds fixes the page positions the rest of the class relies on: online
        // first, offline second.
        pageArray.add(OnlineChatFragment.getInstance())
        pageArray.add(OfflineChatFragment.getInstance())
        // Screen-off broadcasts cancel the listener's current activity. release unregisters this
        // same instance.
        iReceiver = Receiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(iReceiver, filter)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // Only warns. The online touch handlers check the network again before recording.
        if (!NetworkUtils.hasNetwork(this)) {
            runOnUiThread { Tip.showToast(this, resources.getString(R.string.network_error)) }
        }
        vpContent = f(R.id.vp_content)
        // The adapter reads pageArray on each call instead of copying it, so its count is whatever
        // initData added before the pager first asks.
        vpContent!!.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return pageArray[position]
            }

            override fun getCount(): Int {
                return pageArray.size
            }

        }
        f<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_online_translate)
        llVoice = f(R.id.ll_talk_bg)
        ivVoice = f(R.id.iv_voice)
        tvA = f(R.id.tv_a)
        tvB = f(R.id.tv_b)
        // The label shows an empty string when the stored code has no matching Language. With
        // nothing stored, A shows language 0 and B shows language 3.
        tvA?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "a_language_code", 0))?.name ?: ""
        tvB?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "b_language_code", 3))?.name ?: ""
        (findViewById<RadioGroup>(R.id.rg_menu).getChildAt(0) as RadioButton).isChecked = true
        // Flavour-only block: an extra bar with its own A/B labels, a swap button and a text
        // translate button.
        if (CHAT_MODULE == "yuenan") {
            rlYn = findViewById(R.id.rl_yn)
            rlYn!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "a_language_code", 0))?.name
                    ?: ""
            findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "b_language_code", 3))?.name
                    ?: ""

            // Each tap flips isChange and rewrites both label pairs from the same stored codes.
            // Example: with a=0 and b=3, the first tap shows 3 on the A side and 0 on the B side,
            // and a second tap restores 0 and 3.
            findViewById<ImageView>(R.id.iv_change).setOnClickListener {
                if (!isChange) {
                    isChange = true
                    findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "b_language_code", 3))?.name
                            ?: ""
                    findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "a_language_code", 0))?.name
                            ?: ""
                    tvA?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "b_language_code", 3))?.name ?: ""
                    tvB?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "a_language_code", 0))?.name ?: ""
                } else {
                    isChange = false
                    findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "a_language_code", 0))?.name
                            ?: ""
                    findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "b_language_code", 3))?.name
                            ?: ""
                    tvA?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "a_language_code", 0))?.name ?: ""
                    tvB?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "b_language_code", 3))?.name ?: ""
                }
            }
            findViewById<TextView>(R.id.tv_translate).setOnClickListener {
                // Text translation runs only on the online page and only after a listener is
                // registered.
                if (isOnLine && keyListener != null) {
                    val content = findViewById<EditText>(R.id.edit_content).text.toString()
                    // Source and target follow isChange: when swapped, the stored B language is
                    // the source and A is the target. The !! throws if a stored code has no
                    // matching Language.
                    val languageA = ConfigUtils.getLanguage(this, SpUtil.getInt(this, if (!isChange) "a_language_code" else "b_language_code", 0))!!
                    val languageB = ConfigUtils.getLanguage(this, SpUtil.getInt(this, if (!isChange) "b_language_code" else "a_language_code", 3))!!
                    keyListener?.onTextTranslate(content, languageA, languageB)
                }
            }
        }
    }

    override fun initEvent() {
        // Flavour-only hold-to-talk buttons. ACTION_DOWN starts capture for that side and
        // ACTION_UP ends it.
        if (CHAT_MODULE == "ebook" || CHAT_MODULE == "education") {
            f<ImageView>(R.id.img_a).setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onTouchAClick()
                    }
                    MotionEvent.ACTION_UP -> {
                        onTouchCancel()
                    }
                }
                // Returning true consumes ACTION_DOWN, which Android requires before it delivers
                // the matching ACTION_UP to this listener.
                true
            }

            f<ImageView>(R.id.img_b).setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onTouchBClick()
                    }
                    MotionEvent.ACTION_UP -> {
                        onTouchCancel()
                    }
                }
                true
            }
        }

        f<LinearLayout>(R.id.ll_a_language).setOnClickListener {
            // Whatever the listener is doing is cancelled before a picker opens.
            keyListener?.onCancel()
            if (isOnLine) {
                val intent = Intent(this@MainActivity, LanguageSelectActivity::class.java)
                val langHistoryHelper = LangHistoryHelper(this)
                // The history list is mapped to ids for the picker. An empty or missing history
                // yields an empty list.
                val list = langHistoryHelper.historyBLangList
                intent.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID, getLanguagesId(list))
                // The checked id follows isChange, so when swapped the A label opens the picker on
                // the stored B code.
                intent.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, SpUtil.getInt(this@MainActivity, if (!isChange) "a_language_code" else "b_language_code", 0))
                startActivityForResult(intent, 1)
                // Set after launching so onActivityResult writes the pick to side A.
                isAorB = 0
            } else {
                // The offline picker gets both current offline codes and returns both. Its result
                // (request 2) overwrites A and B together, so isAorB is not set.
                val languageIntent = Intent(this@MainActivity, ChoiceOfflineLanguageActivity::class.java).apply {
                    this.putExtra("request_choicofflinelanguagefrom", SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))
                    this.putExtra("request_choicofflinelanguageto", SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))
                }
                startActivityForResult(languageIntent, 2)
            }

        }

        f<LinearLayout>(R.id.ll_b_language).setOnClickListener {
            keyListener?.onCancel()
            if (isOnLine) {
                val intent = Intent(this@MainActivity, LanguageSelectActivity::class.java)
                val langHistoryHelper = LangHistoryHelper(this)
                val list = langHistoryHelper.historyBLangList
                intent.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID, getLanguagesId(list))
                // Mirror of the A branch with the keys reversed and a default of 3.
                intent.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, SpUtil.getInt(this@MainActivity, if (!isChange) "b_language_code" else "a_language_code", 3))
                startActivityForResult(intent, 1)
                isAorB = 1
            } else {
                val languageIntent = Intent(this@MainActivity, ChoiceOfflineLanguageActivity::class.java).apply {
                    this.putExtra("request_choicofflinelanguagefrom", SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))
                    this.putExtra("request_choicofflinelanguageto", SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))
                }
                startActivityForResult(languageIntent, 2)
            }
        }
        vpContent!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                (findViewById<RadioGroup>(R.id.rg_menu).getChildAt(position) as RadioButton).isChecked = true
                if (position == 0) {
                    // Any held recording is ended before the listener switches to online views.
                    onTouchCancel()
                    keyListener?.onlineVisibility()
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_online_translate)
                    // The labels are reloaded from the stored online codes, which drops any
                    // swapped display. The !! throws if a code has no Language.
                    tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_language_code", 0))!!.name
                    tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_language_code", 3))!!.name

                    if (CHAT_MODULE == "yuenan") {

                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_language_code", 0))?.name
                                ?: ""
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_language_code", 3))?.name
                                ?: ""
                    }
                    isOnLine = true
                } else {
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_leave_translate)
                    tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))!!.name
                    tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))!!.name

                    if (CHAT_MODULE == "yuenan") {
                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))?.name
                                ?: ""
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))?.name
                                ?: ""
                    }
                    // isOnLine is flipped before onTouchCancel runs, so the listener's cancel and
                    // visibility calls already see offline mode.
                    isOnLine = false
                    onTouchCancel()
                    keyListener?.offlineVisibility()
                }
            }

            override fun onPageSelected(position: Int) {
                // Each settled page change cancels the listener's current activity.
                keyListener?.onCancel()
            }

        })

        // The back area asks for confirmation instead of closing directly.
        findViewById<LinearLayout>(R.id.ll_left).setOnClickListener {
            showBackDialog()
        }
    }

    override fun pause() {

    }

    override fun release() {
        // Pairs with registerReceiver in initData.
        unregisterReceiver(iReceiver)
    }

    override fun refresh() {

    }

    /**
     * No presenter: this screen works directly with its fragments through keyListener.
     */
    override fun initPresenter(): IPresenter? {
        return null
    }

    override fun onTouchAClick() {
        // Back, both language pickers and swiping are locked until onTouchCancel unlocks them, so
        // the language and mode cannot change during a recording.
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = false
        f<LinearLayout>(R.id.ll_a_language).isEnabled = false
        f<LinearLayout>(R.id.ll_b_language).isEnabled = false
        vpContent?.setCanScroll(false)
        if (!isOnLine) {
            // Offline capture goes through showDialog, which checks that both offline packets are
            // ready first.
            showDialog(true)
        } else {
            if (!NetworkUtils.hasNetwork(this)) {
                runOnUiThread { Tip.showToast(this, resources.getString(R.string.network_error)) }
                // This early return leaves the controls locked. They unlock when onTouchCancel
                // runs, for example on the button's ACTION_UP.
                return
            }
            llVoice?.visibility = View.VISIBLE
            // A drawable is fetched fresh on each press and started after it is set on the image.
            val anim = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
            ivVoice?.setImageDrawable(anim)
            anim?.start()
            keyListener?.onTouchA()
        }
    }

    /**
     * Same flow as onTouchAClick, but for side B and with its own network error string.
     */
    override fun onTouchBClick() {
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = false
        vpContent?.setCanScroll(false)
        f<LinearLayout>(R.id.ll_a_language).isEnabled = false
        f<LinearLayout>(R.id.ll_b_language).isEnabled = false
        if (!isOnLine) {
            showDialog(false)
        } else {
            if (!NetworkUtils.hasNetwork(this)) {
                runOnUiThread { Tip.showToast(this, resources.getString(R.string.t3_chat_network_error)) }
                return
            }
            llVoice?.visibility = View.VISIBLE
            val anim = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
            ivVoice?.setImageDrawable(anim)
            anim?.start()
            keyListener?.onTouchB()
        }
    }

    override fun onTouchCancel() {
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
        vpContent?.setCanScroll(true)
        f<LinearLayout>(R.id.ll_a_language).isEnabled = true
        f<LinearLayout>(R.id.ll_b_language).isEnabled = true
        // The overlay is hidden and the image is reset to the animation's first frame as its idle
        // picture, then the listener is told the hold ended.
        llVoice?.visibility = View.GONE
        val anim = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
        ivVoice?.setImageDrawable(anim.getFrame(0))
        anim?.stop()
        keyListener?.onTouchCancel()
    }

    /**
     * isAOrB true starts side A and false starts side B. Each packet is looked up by its stored
     * offline code; with no stored code, the id from LanguageUtils is used.
     */
    private fun showDialog(isAOrB: Boolean) {
        val aPacket = OfflineUtils.getPacket(this, SpUtil.getInt(this, "a_off_line_language_code", LanguageUtils.getOfflineAlanguage(this, 0, 3).id))
        val bPacket = OfflineUtils.getPacket(this, SpUtil.getInt(this, "b_off_line_language_code", LanguageUtils.getOfflineBlanguage(this, 0, 3).id))
        // Capture starts only when both packets exist and both report state 4. Otherwise the user
        // is offered the offline file manager.
        if (aPacket != null && aPacket.state == 4 && bPacket != null && bPacket.state == 4) {
            if (isAOrB) {
                llVoice?.visibility = View.VISIBLE
                val anim = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                ivVoice?.setImageDrawable(anim)
                anim?.start()
                // Playback is stopped before onTouch, so the recording it starts goes on.
                keyListener?.onCancel()
                keyListener?.onTouchA()
            } else {
                llVoice?.visibility = View.VISIBLE
                val anim = ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                ivVoice?.setImageDrawable(anim)
                anim?.start()
                keyListener?.onCancel()
                keyListener?.onTouchB()
            }
        } else {
            dialog = Dialog(this, R.style.t3_chat_dialog_activity)
            dialog!!.setContentView(R.layout.t3_chat_view_dialog)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.show()
            // The dialog is shown before its texts and handlers are set. The cancel and OK buttons
            // both dismiss it, and OK then opens OfflineFileManageActivity.
            dialog!!.findViewById<TextView>(R.id.tv_content).text = resources.getString(R.string.t3_chat_no_download_offline)
            dialog!!.findViewById<Button>(R.id.btn_cancel).text = resources.getString(R.string.t3_chat_no)
            dialog!!.findViewById<Button>(R.id.btn_ok).text = resources.getString(R.string.t3_chat_yes)
            dialog!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                dialog!!.dismiss()
            }
            dialog!!.findViewById<Button>(R.id.btn_ok).setOnClickListener {
                dialog!!.dismiss()
                val intent = Intent(this@MainActivity, OfflineFileManageActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Only one listener is held. A later call replaces the earlier one.
     */
    fun setOnKeyTouchListener(onKeyTouchListener: OnKeyTouchListener) {
        keyListener = onKeyTouchListener
    }

    /**
     * Once a listener is set, its returnKeyHandle result alone decides key handling, and the base
     * handler is not called.
     */
    override fun returnKeyEvent(keycode: KeyEvent?): Boolean {
        return if (keyListener == null) {
            super.returnKeyEvent(keycode)
        } else {
            keyListener?.returnKeyHandle(keycode)!!
        }
    }


    /**
     * Inner class, so it reaches keyListener. Only ACTION_SCREEN_OFF is acted on, matching the
     * filter built in initData.
     */
    inner class Receiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (Intent.ACTION_SCREEN_OFF == intent?.action) {
                keyListener?.onCancel()
            }
        }
    }

    /**
     * Copies each entry's lang_id in list order. Null or empty input gives an empty list, never
     * null, so the picker extra is always present.
     */
    private fun getLanguagesId(list: List<LangSelHistoryEntity>?): ArrayList<Int> {
        val result = arrayListOf<Int>()
        if (list != null && !list.isEmpty()) {
            for (i in 0 until list.size) {
                result.add(list[i].lang_id)
            }
        }
        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 is the online picker. Its single returned id goes to the side recorded in
        // isAorB, and a cancelled result changes nothing apart from resetting isAorB below.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            when (isAorB) {
                0 -> {//语言A语言
                    // Example: a pick of 5 on side A stores 5 under a_language_code, shows
                    // language 5 in tvA and calls onACode(5). It is always written to the A key,
                    // even while isChange is set.
                    val alanguage = data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, 0)
                    SpUtil.setInt(this@MainActivity, "a_language_code", alanguage ?: 0)
                    tvA?.text = ConfigUtils.getLanguage(this@MainActivity, alanguage ?: 0)!!.name
                    keyListener?.onACode(alanguage!!)
                    if (CHAT_MODULE == "yuenan") {
                        findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getLanguage(this@MainActivity, alanguage!!)?.name
                                ?: ""
                    }
                }
                1 -> {//语言B语言
                    // The B side defaults to 3 when the extra is missing.
                    val blanguage = data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, 3)
                    SpUtil.setInt(this@MainActivity, "b_language_code", blanguage ?: 0)
                    tvB?.text = ConfigUtils.getLanguage(this@MainActivity, blanguage ?: 3)!!.name
                    keyListener?.onBCode(blanguage!!)
                    if (CHAT_MODULE == "yuenan") {
                        findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getLanguage(this@MainActivity, blanguage!!)?.name
                                ?: ""
                    }
                }
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Request 2 is the offline picker, which returns both sides at once. Both codes are
            // stored and pushed to the listener, A first. The !! requires non-null data.
            val alanguage = data?.getIntExtra("result_choicofflinelanguagefrom", 0)!!
            val blanguage = data?.getIntExtra("result_choicofflinelanguageto", 3)!!
            SpUtil.setInt(this@MainActivity, "a_off_line_language_code", alanguage)
            SpUtil.setInt(this@MainActivity, "b_off_line_language_code", blanguage)

            tvA?.text = ConfigUtils.getLanguage(this@MainActivity, alanguage)!!.name
            tvB?.text = ConfigUtils.getLanguage(this@MainActivity, blanguage)!!.name
            keyListener?.onACode(alanguage)
            keyListener?.onBCode(blanguage)
        }
        // Runs after every result, successful or not, so isAorB never outlives one picker round
        // trip.
        isAorB = -1
    }

    private fun showBackDialog() {
        dialog = Dialog(this, R.style.t3_chat_dialog_activity)
        dialog!!.setContentView(R.layout.t3_chat_view_back_dialog)
        // Tapping outside does not dismiss it, so only its buttons do.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()
        dialog!!.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dialog?.dismiss()
        }
        dialog!!.findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            dialog?.dismiss()
            // onBack lets the listener clean up before the activity finishes.
            keyListener?.onBack()
            finish()
        }
    }

    /**
     * Callbacks the active chat fragment implements. onTouchA, onTouchB and onTouchCancel follow
     * the hold-to-talk presses; onACode and onBCode receive newly stored language ids; onCancel is
     * sent on picker opens, page changes, screen-off and before offline capture; and
     * onlineVisibility and offlineVisibility follow page switches.
     */
    interface OnKeyTouchListener {

        fun onTouchA()
        fun onTouchB()
        fun onTouchCancel()
        /**
         * Its return value replaces BaseActivity's own key handling for this screen.
         */
        fun returnKeyHandle(event: KeyEvent?): Boolean
        fun onACode(id: Int)
        fun onBCode(id: Int)
        fun onCancel()
        fun onBack()
        fun onlineVisibility()
        fun offlineVisibility()
        /**
         * Receives the edited text plus source and target languages already ordered by isChange.
         */
        fun onTextTranslate(msg: String, srcLanguage: Language, targetLanguage: Language)
    }
}
