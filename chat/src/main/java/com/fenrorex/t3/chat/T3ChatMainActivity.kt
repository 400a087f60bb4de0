/*
 * Hosts a two-page translation screen, where page 0 holds the online chat fragment, page 1 the
 * offline one, and isOnLine follows the selected page. Every language read or write goes through
 * the A/B getters and setters. These route to T3ChatApplication's online or offline property by
 * isOnLine and persist the chosen ids under separate SpUtil keys per mode. A press on side A or B
 * locks the controls, then either starts online recording after a network check or goes through
 * showDialog, which first checks that the offline packets are ready; onTouchCancel unlocks
 * everything and ends the press. Language pickers report back through onActivityResult (request
 * code 1 online, 2 offline), and refreshView then redraws the labels, while a screen-off receiver
 * registered in initData and removed in release cancels both fragments.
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
import com.fenrorex.bridge.arouterservice.setting.SystemLanguageService
import com.fenrorex.t3.chat.language.OffLanguageSelectActivity
import com.fenrorex.t3.chat.language.OffLanguageManagerActivity
import com.fenrorex.chat.offline.utils.OfflineUtils
import com.fenrorex.chat.online.db.LangHistoryHelper
import com.fenrorex.chat.online.entity.LangSelHistoryEntity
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

/**
 * Registered with ARouter under this path, so other modules can open the screen by path without
 * referencing the class.
 */
@Route(path = "/chat_modulel_yuenan/main")
class T3ChatMainActivity : BaseActivity<IPresenter>() {
    
    /**
     * Pager that also exposes setCanScroll; scrolling is turned off while a voice press is active,
     * so the page, and with it isOnLine, cannot change mid-recording.
     */
    private var vpContent: IViewPager? = null
    /**
     * Page order is fixed by initData: index 0 online, index 1 offline. onPageSelected relies on
     * that order to set isOnLine.
     */
    private var pageArray = ArrayList<Fragment>()
    /**
     * Unsent text drafts for the yuenan flavor: aContent belongs to the online page and bContent
     * to the offline page, and each is put back into the edit box when its page is selected.
     */
    private var aContent: String = ""
    private var bContent: String = ""
    /**
     * Recording indicator: llVoice is shown and ivVoice animated while a press is active, then
     * hidden again in onTouchCancel.
     */
    private var llVoice: LinearLayout? = null
    private var ivVoice: ImageView? = null

    /**
     * Only written by setOnKeyTouchListener.
     */
    private var keyListener: OnKeyTouchListener? = null
    private var tvA : TextView? = null
    private var tvB : TextView? = null
    // 0: choosing language A, 1: choosing language B, -1: no pending choice
    private var isAorB = -1
    /**
     * True while page 0 is selected; every language getter and setter, and each press and
     * translate handler, branches on it.
     */
    private var isOnLine = true
    /**
     * Shared by showDialog and showBackDialog; each call replaces the reference with a new Dialog.
     */
    private var dialog : Dialog? = null

    /**
     * Registered in initData for ACTION_SCREEN_OFF and unregistered in release.
     */
    private var iReceiver : BroadcastReceiver? = null

    private var rlYn: RelativeLayout? = null

    /**
     * Online, falls back to ConfigUtils language 64 when onlineProperty or its ALanguage is null.
     * Offline there is no fallback, so the result can be null and callers using !! would throw.
     */
    private fun getAKeyLanguage(): Language? {
        return if (isOnLine){
            T3ChatApplication.onlineProperty?.ALanguage ?:ConfigUtils.getLanguage(this,64)
        }else{
            T3ChatApplication.offlineProperty?.ALanguage
        }
    }
    /**
     * Updates the current mode's in-memory property and persists the id under a per-mode SpUtil
     * key, which the offline picker and showDialog read back. Offline, the stored language is
     * re-resolved by OfflineLanguageUtils from the new A id paired with the current B id, so B
     * must already be set; a null value or a missing B throws on !!.
     */
    private fun setAKeyLanguage(value: Language?){
        if (isOnLine){
            T3ChatApplication.onlineProperty?.ALanguage(value)
            SpUtil.setInt(this,"a_language_code",value!!.id)
        }else{
            T3ChatApplication.offlineProperty?.ALanguage(
                OfflineLanguageUtils.getOfflineAlanguage(this, value!!.id, getBKeyLanguage()!!.id)
            )
            SpUtil.setInt(this,"a_off_line_language_code",value!!.id)
        }
    }
    /**
     * Mirror of the A getter, with ConfigUtils language 3 as the online fallback.
     */
    private fun getBKeyLanguage(): Language? {
        return if (isOnLine) {
            T3ChatApplication.onlineProperty?.BLanguage ?:ConfigUtils.getLanguage(this,3)
        }else{
            T3ChatApplication.offlineProperty?.BLanguage
        }

    }
    /**
     * Offline, B is resolved against the current A. When both sides change, A must therefore be
     * set first; onActivityResult and showDialog both call setAKeyLanguage before this.
     */
    private fun setBKeyLanguage(value: Language?){
        if (isOnLine){
            T3ChatApplication.onlineProperty?.BLanguage(value)
            SpUtil.setInt(this,"b_language_code",value!!.id)
        }else{
            T3ChatApplication.offlineProperty?.BLanguage(OfflineLanguageUtils.getOfflineBlanguage(this, getAKeyLanguage()!!.id, value!!.id))
            SpUtil.setInt(this,"b_off_line_language_code",value!!.id)
        }
    }
    
    override fun setContentView(): Int {
        return R.layout.t3_chat_activity_main
    }

    override fun initPresenter(): IPresenter? = null

    override fun pause() {
        
    }

    /**
     * Undoes the receiver registration made in initData.
     */
    override fun release() {
        setIsCancelConvDialog(false)
        unregisterReceiver(iReceiver)
    }

    override fun refresh() {

    }

    override fun initData() {

        AudioManagerMessage(false, 4)
        AudioManagerCenter.onAudioManager(4)

        // Each page uses the fragments' shared instances, the same objects the press, translate
        // and cancel handlers below address directly, so the pager and the activity talk to one
        // fragment per mode.
        pageArray.add(OnlineChatFragment.getInstance())
        pageArray.add(OfflineChatFragment.instance)
        iReceiver = Receiver()
        val filter = IntentFilter()
        // Only screen-off is listened for; Receiver cancels both fragments when it arrives.
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(iReceiver,filter)
    }

    override fun initViews(savedInstanceState: Bundle?) {

        // Warns at start-up when there is no network but still builds the screen; each online
        // action checks again on its own.
        if (!NetworkUtils.hasNetwork(this)){
            runOnUiThread {
                Tip.showToast(this,resources.getString(R.string.t3_chat_network_error))
            }
        }
        vpContent = f(R.id.vp_content)
        // The adapter hands back the stored fragment objects rather than creating new ones, and
        // getCount follows pageArray, so the pager shows exactly the fragments added in initData.
        vpContent!!.adapter = object : FragmentPagerAdapter(supportFragmentManager){
            override fun getItem(position: Int): Fragment = pageArray[position]

            override fun getCount(): Int = pageArray.size

        }

        f<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_online_translate)
        llVoice = f(R.id.ll_talk_bg)
        ivVoice = f(R.id.iv_voice)
        tvA = f(R.id.tv_a)
        tvB = f(R.id.tv_b)
        // Draws the language labels for the initial mode, online, since isOnLine starts true.
        refreshView()
        // Checks the first tab to match page 0; onPageSelected keeps the radio group in step
        // afterwards.
        val rb = findViewById<RadioGroup>(R.id.rg_menu).getChildAt(0) as RadioButton
        rb.isChecked = true

        // The typed-text panel is made visible and wired only in the yuenan flavor.
        if (BuildConfig.FLAVOR == "yuenan"){
            rlYn = findViewById<RelativeLayout>(R.id.rl_yn)
            rlYn!!.visibility = View.VISIBLE
            findViewById<ClearEditText>(R.id.edit_content).addTextChangedListener(object :TextWatcher{
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Saves each keystroke into the draft of the current page. onPageSelected switches
                // isOnLine before it calls setText, so restoring a draft writes it back into the
                // same draft and not into the other page's.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (isOnLine){
                        aContent = s?.toString()?:""
                    }else{
                        bContent = s?.toString()?:""
                    }
                }

            })
            findViewById<ImageView>(R.id.iv_change).setOnClickListener {
                change()
            }
            findViewById<TextView>(R.id.tv_translate).setOnClickListener {
                // Goes on only when EventClickUtil.isFastClick() returns true.
                if (!EventClickUtil.isFastClick())
                    return@setOnClickListener

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Toggles the soft keyboard with HIDE_NOT_ALWAYS before the text is sent.
                imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS)


                // Online needs network, while offline translates without a check. Both pass the
                // current A language as source and B as target, and the !! throws if either is
                // null.
                if (isOnLine){
                    if (!NetworkUtils.hasNetwork(this)){
                        Tip.showToast(this,resources.getString(R.string.t3_chat_network_error))
                        return@setOnClickListener
                    }

                    OnlineChatFragment.getInstance().onTextTranslate(findViewById<ClearEditText>(R.id.edit_content).text.toString(),getAKeyLanguage()!!,getBKeyLanguage()!!)


                }else{
                    OfflineChatFragment.instance.onTextTranslate(findViewById<ClearEditText>(R.id.edit_content).text.toString(),getAKeyLanguage()!!,getBKeyLanguage()!!)

                    findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
                }
            }
        }

    }

    override fun initEvent() {
        // Hold-to-talk is wired only for these flavors. ACTION_DOWN starts, and ACTION_UP or a
        // cancelled gesture stops; returning true consumes the whole gesture.
        if (BuildConfig.FLAVOR == "ebook" || BuildConfig.FLAVOR == "education"){
            f<ImageView>(R.id.img_a).setOnTouchListener{ v, event ->
                when(event.action){
                    MotionEvent.ACTION_DOWN -> onTouchAClick()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchCancel()

                }
                true
            }
            f<ImageView>(R.id.img_b).setOnTouchListener{ v, event ->
                when(event.action){
                    MotionEvent.ACTION_DOWN -> onTouchBClick()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchCancel()

                }
                true
            }
        }


        // Opens the picker for side A. Online, it cancels the online fragment's work, passes the
        // history ids and the current A id, and records isAorB = 0 so onActivityResult knows which
        // side request code 1 updates. Offline, the picker receives both stored offline ids
        // (defaults 0 and 3) and returns both under request code 2, so no side flag is needed.
        f<LinearLayout>(R.id.ll_a_language).setOnClickListener {
            if (isOnLine){
                OnlineChatFragment.getInstance().onCancel()
                val intent = Intent(this,LanguageSelectActivity::class.java)
                intent.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID,
                        getLanguagesId(LangHistoryHelper(this).historyBLangList))
                intent.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID,getAKeyLanguage()!!.id)
                startActivityForResult(intent,1)
                isAorB = 0

            }else{
                OfflineChatFragment.instance.onCancel()
                val intent = Intent(this,OffLanguageSelectActivity::class.java)
                intent.putExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_FROM, SpUtil.getInt(this,"a_off_line_language_code",0))
                intent.putExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_TO,
                        SpUtil.getInt(this,"b_off_line_language_code",3))

                startActivityForResult(intent,2)

            }
        }


        // Same as the A row, except that isAorB = 1 marks side B and the online picker starts
        // checked on the current B id.
        f<LinearLayout>(R.id.ll_b_language).setOnClickListener {
            if (isOnLine){
                OnlineChatFragment.getInstance().onCancel()
                val intent = Intent(this,LanguageSelectActivity::class.java)
                intent.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID,
                        getLanguagesId(LangHistoryHelper(this).historyBLangList))
                intent.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID,getBKeyLanguage()!!.id)
                startActivityForResult(intent,1)
                isAorB= 1

            }else{
                OfflineChatFragment.instance.onCancel()
                val intent = Intent(this,OffLanguageSelectActivity::class.java)
                intent.putExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_FROM, SpUtil.getInt(this,"a_off_line_language_code",0))
                intent.putExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_TO,
                        SpUtil.getInt(this,"b_off_line_language_code",3))

                startActivityForResult(intent,2)

            }
        }

        vpContent!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Cancels both fragments on every switch so no recording or translation carries over
            // to the other mode. It then sets isOnLine and the title before refreshView reads the
            // languages for the new mode.
            override fun onPageSelected(position: Int) {
                isChange = false
                val rb = findViewById<RadioGroup>(R.id.rg_menu).getChildAt(position) as RadioButton
                rb.isChecked = true
                if (position == 0){
                    OnlineChatFragment.getInstance().onCancel()
                    OfflineChatFragment.instance.onCancel()
                    isOnLine = true
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_online_translate)
                    if (BuildConfig.FLAVOR == "yuenan"){
                        findViewById<ClearEditText>(R.id.edit_content).setText(aContent)
                    }
                }else{
                    OfflineChatFragment.instance.onCancel()
                    OnlineChatFragment.getInstance().onCancel()
                    isOnLine = false
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_leave_translate)
                    if (BuildConfig.FLAVOR == "yuenan"){
                        findViewById<ClearEditText>(R.id.edit_content).setText(bContent)
                    }
                }
                refreshView()

            }

        })


        // The back row asks for confirmation through showBackDialog instead of finishing directly.
        findViewById<LinearLayout>(R.id.ll_left).setOnClickListener {
            showBackDialog()
        }

    }


    /**
     * Locks back, both language rows, the edit box, the translate button and paging while side A
     * is held. Every exit path (no network, the id-64 refusal, the dialog buttons, onTouchCancel)
     * re-enables the same set.
     */
    override fun onTouchAClick() {
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = false
        f<LinearLayout>(R.id.ll_a_language).isEnabled = false
        f<LinearLayout>(R.id.ll_b_language).isEnabled = false
        f<ClearEditText>(R.id.edit_content).isEnabled = false
        f<TextView>(R.id.tv_translate).isEnabled = false
        vpContent?.setCanScroll(false)
        // Offline, showDialog(true) decides whether recording can start.
        if (!isOnLine){
            showDialog(true)

        }else{
            // Without network the lock is undone at once and nothing is recorded.
            if (!NetworkUtils.hasNetwork(this)){
                isClick = false
                findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
                f<LinearLayout>(R.id.ll_a_language).isEnabled = true
                f<LinearLayout>(R.id.ll_b_language).isEnabled = true
                f<ClearEditText>(R.id.edit_content).isEnabled = true
                f<TextView>(R.id.tv_translate).isEnabled = true

                vpContent?.setCanScroll(true)
                runOnUiThread {
                    Tip.showToast(this,resources.getString(R.string.t3_chat_network_error))

                }
                return
            }
            llVoice?.visibility = View.VISIBLE
            // A fresh AnimationDrawable is loaded on each press; once started, it animates the
            // indicator until onTouchCancel replaces the image.
            val anim : AnimationDrawable=   ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
            ivVoice?.setImageDrawable(anim)
            anim.start()
            OnlineChatFragment.getInstance().onTouchA()


        }



    }
    /**
     * Set true when side B is pressed and false on each path that aborts a press.
     */
    private var isClick: Boolean = false
    /**
     * Same flow as onTouchAClick, for side B: it ends in onTouchB on the online fragment, or in
     * showDialog(false) offline.
     */
    override fun onTouchBClick() {
        f<ClearEditText>(R.id.edit_content).isEnabled = false
        f<TextView>(R.id.tv_translate).isEnabled = false
        isClick = true
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = false
        vpContent?.setCanScroll(false)
        f<LinearLayout>(R.id.ll_a_language).isEnabled = false
        f<LinearLayout>(R.id.ll_b_language).isEnabled = false
        if (!isOnLine){
            showDialog(false)

        }else{
            if (!NetworkUtils.hasNetwork(this)){
                isClick = false
                findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
                f<LinearLayout>(R.id.ll_a_language).isEnabled = true
                f<LinearLayout>(R.id.ll_b_language).isEnabled = true
                f<ClearEditText>(R.id.edit_content).isEnabled = true
                f<TextView>(R.id.tv_translate).isEnabled = true

                vpContent?.setCanScroll(true)
                runOnUiThread {
                    Tip.showToast(this,resources.getString(R.string.t3_chat_network_error))

                }
                return
            }
            llVoice?.visibility = View.VISIBLE
            val anim : AnimationDrawable=   ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
            ivVoice?.setImageDrawable(anim)
            anim.start()
            OnlineChatFragment.getInstance().onTouchB()

        }


    }

    /**
     * Ends a press from either side. It unlocks all controls, hides the indicator and shows the
     * first animation frame as a still image.
     */
    override fun onTouchCancel() {
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
        vpContent?.setCanScroll(true)
        f<ClearEditText>(R.id.edit_content).isEnabled = true
        f<LinearLayout>(R.id.ll_a_language).isEnabled = true
        f<LinearLayout>(R.id.ll_b_language).isEnabled = true
        f<TextView>(R.id.tv_translate).isEnabled = true
        llVoice?.visibility = View.GONE
        val anim : AnimationDrawable=   ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable


        ivVoice?.setImageDrawable(anim.getFrame(0))

        anim.stop()

        // The UI is unlocked before the network check, so losing connectivity mid-press still
        // leaves the controls usable, and the started recording is still stopped.
        if (isOnLine){
            if (!NetworkUtils.hasNetwork(this)){
                runOnUiThread {
                    Tip.showToast(this,resources.getString(R.string.t3_chat_network_error))
                }
                OnlineChatFragment.getInstance().onTouchCancel()
                return
            }
            OnlineChatFragment.getInstance().onTouchCancel()


        }else{
            // Forwards the cancel to the offline fragment only under the packet and id checks
            // showDialog applies before recording: both packets in state 4 and neither side id 64.
            // Example: offline with A unset, the lookups use ids 0 and 3.
            val packet = OfflineUtils.getPacket(this,getAKeyLanguage()?.id?:0)
            val packet2 = OfflineUtils.getPacket(this,getBKeyLanguage()?.id?:3)
            if (packet != null && packet.state == 4 &&
                    packet2 != null && packet2.state == 4){
                if (getBKeyLanguage()?.id == 64 || getAKeyLanguage()?.id == 64)  return

                OfflineChatFragment.instance.onTouchCancel()

            }
        }

    }



    /**
     * Offline press handler, where isAOrB is true for side A and false for side B. It looks up the
     * packet for each side's language, using ids 0 and 3 when a side is unset. Only when both
     * packets are in state 4 can recording start; otherwise a dialog offers the language manager.
     */
    private fun showDialog(isAOrB: Boolean) {
        val packet = OfflineUtils.getPacket(this,getAKeyLanguage()?.id?:0)
        val packet2 = OfflineUtils.getPacket(this,getBKeyLanguage()?.id?:3)
        if (packet != null && packet.state == 4 &&
                packet2 != null && packet2.state == 4){

            // On the first ready press, seeds both languages from the stored offline ids (defaults
            // 0 and 3) and sets isInit so this runs only once per prefs store. A is set before B
            // because the B setter reads the new A.
            if (!PrefsUtil.getPrefs(this,"isInit",false)){
                PrefsUtil.setPrefs(this,"isInit",true)
                val aCode = SpUtil.getInt(this,"a_off_line_language_code",0)
                val bCode = SpUtil.getInt(this,"b_off_line_language_code",3)
                setAKeyLanguage(OfflineLanguageUtils.getOfflineAlanguage(this,aCode,bCode))
                setBKeyLanguage(OfflineLanguageUtils.getOfflineBlanguage(this, aCode, bCode))
            }

            if(isAOrB){
                if (packet.state != 5 &&
                        packet2.state != 5){
                    // A pair with id 64 on either side is refused: the lock is undone and a toast
                    // is shown, so no recording starts.
                    if (getBKeyLanguage()?.id == 64 || getAKeyLanguage()?.id == 64){


                        isClick = false
                        findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
                        f<LinearLayout>(R.id.ll_a_language).isEnabled = true
                        f<LinearLayout>(R.id.ll_b_language).isEnabled = true
                        f<ClearEditText>(R.id.edit_content).isEnabled = true
                        f<TextView>(R.id.tv_translate).isEnabled = true

                        vpContent?.setCanScroll(true)
                        Tip.showToast(this,resources.getString(R.string.t3_chat_not_support_yuenan))
                        return
                    }

                    // Starts the indicator and hands recording to the offline fragment's A side.
                    llVoice?.visibility = View.VISIBLE
                    val anim : AnimationDrawable=   ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                    ivVoice?.setImageDrawable(anim)
                    anim.start()
                    OfflineChatFragment.instance.onTouchA()
                }else{


                    Tip.showToast(this,getString(R.string.t3_chat_initing))
                }
            }else{

                if (packet.state != 5 &&
                        packet2.state != 5){
                    if (getBKeyLanguage()?.id == 64 || getAKeyLanguage()?.id == 64){

                        isClick = false
                        findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
                        f<LinearLayout>(R.id.ll_a_language).isEnabled = true
                        f<LinearLayout>(R.id.ll_b_language).isEnabled = true
                        f<ClearEditText>(R.id.edit_content).isEnabled = true
                        f<TextView>(R.id.tv_translate).isEnabled = true

                        vpContent?.setCanScroll(true)
                        Tip.showToast(this,resources.getString(R.string.t3_chat_not_support_yuenan))

                        return
                    }
                    llVoice?.visibility = View.VISIBLE
                    val anim : AnimationDrawable=   ContextCompat.getDrawable(this, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                    ivVoice?.setImageDrawable(anim)
                    anim.start()
                    OfflineChatFragment.instance.onTouchB()
                }else{
                    Tip.showToast(this,getString(R.string.t3_chat_initing))

                }
            }
        }else{
            // When the packets are not ready, a dialog asks whether to download. Touches outside
            // don't close it, and both buttons undo the press lock; OK also opens
            // OffLanguageManagerActivity.
            dialog = Dialog(this,R.style.t3_chat_dialog_activity)
            dialog!!.setContentView(R.layout.t3_chat_view_dialog)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.show()
            dialog!!.findViewById<TextView>(R.id.tv_content).text = resources.getString(R.string.t3_chat_no_download_offline)
            dialog!!.findViewById<Button>(R.id.btn_cancel).text = resources.getString(R.string.t3_chat_no)
            dialog!!.findViewById<Button>(R.id.btn_ok).text = resources.getString(R.string.t3_chat_yes)
            dialog!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                f<ClearEditText>(R.id.edit_content).isEnabled = true
                f<TextView>(R.id.tv_translate).isEnabled = true
                isClick = false
                findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
                vpContent?.setCanScroll(true)
                f<LinearLayout>(R.id.ll_a_language).isEnabled = true
                f<LinearLayout>(R.id.ll_b_language).isEnabled = true
                dialog!!.dismiss()}
            dialog!!.findViewById<Button>(R.id.btn_ok).setOnClickListener {
                f<ClearEditText>(R.id.edit_content).isEnabled = true
                f<TextView>(R.id.tv_translate).isEnabled = true
                isClick = false
                findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
                vpContent?.setCanScroll(true)
                f<LinearLayout>(R.id.ll_a_language).isEnabled = true
                f<LinearLayout>(R.id.ll_b_language).isEnabled = true
                dialog!!.dismiss()
                startActivity(Intent(this,OffLanguageManagerActivity::class.java))
            }

        }



    }

    /**
     * Callbacks for side-A and side-B presses, the end of a press, back, cancel, and text
     * translation from a source to a target language.
     */
    interface OnKeyTouchListener{
        fun onTouchA()
        fun onTouchB()
        fun onTouchCancel()
        fun onBack()
        fun onCancel()
        fun onTextTranslate(msg: String, srcLanguage: Language, targetLanguage: Language)

    }

    fun setOnKeyTouchListener(onKeyTouchListener: OnKeyTouchListener){
        keyListener = onKeyTouchListener
    }
    /**
     * Maps history entries to their lang_id in list order. Null or empty history gives an empty
     * list, which is still put into the intent.
     */
    private fun getLanguagesId(history: List<LangSelHistoryEntity>?): ArrayList<Int> {
        val list = ArrayList<Int>()
        if (!history.isNullOrEmpty()) {
            history?.forEach { language -> list.add(language.lang_id) }
        }


        return list
    }


    /**
     * Request code 1 is the online picker, whose single result id goes to side A or B by isAorB;
     * code 2 is the offline picker, which returns both ids. isAorB is reset afterwards for every
     * result, cancels included, so a stale side never carries into the next pick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            when (isAorB) {
                0 -> {
                    // A missing extra gives 64, while a null intent gives 0. Example: data null
                    // leads to ConfigUtils.getLanguage(this, 0).
                    setAKeyLanguage(ConfigUtils.getLanguage(this,data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID,64)?:0))
                    refreshView()
                }
                1 ->{
                    // Here a missing extra and a null intent both give 3.
                    setBKeyLanguage(ConfigUtils.getLanguage(this,data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID,3)?:3))
                    refreshView()
                }
            }
        }else if (requestCode == 2 && resultCode == Activity.RESULT_OK){
            // Missing values fall back to 0 and 3, the same defaults the offline picker is opened
            // with.
            val aid = data?.getIntExtra(OffLanguageSelectActivity.RESULT_CHOICEOFFLINELANG_FROM,0)
            val toid = data?.getIntExtra(OffLanguageSelectActivity.RESULT_CHOICEOFFLINELANG_TO,3)

            // A is set before B, since the offline B setter resolves against the newly set A.
            setAKeyLanguage(OfflineLanguageUtils.getOfflineAlanguage(this,aid?:0,toid?:3))
            setBKeyLanguage(OfflineLanguageUtils.getOfflineBlanguage(this,aid?:0,toid?:3))
            refreshView()
        }
        isAorB = -1
    }

    /**
     * OK tells both fragments onBack before finish; cancel only closes the dialog.
     */
    private fun showBackDialog(){
        dialog = Dialog(this,R.style.t3_chat_dialog_activity)
        dialog!!.setContentView(R.layout.t3_chat_view_back_dialog)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()
        dialog!!.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dialog?.dismiss()
        }
        dialog!!.findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            dialog?.dismiss()
            OnlineChatFragment.getInstance().onBack()
            OfflineChatFragment.instance.onBack()
            finish()
        }

    }

    /**
     * Inner so that it can reach the activity. On screen-off it cancels both fragments, the same
     * way a page switch does.
     */
    inner class Receiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Intent.ACTION_SCREEN_OFF == intent?.action){
                OnlineChatFragment.getInstance().onCancel()
                OfflineChatFragment.instance.onCancel()
            }
        }

    }

    /**
     * Reset to false on each page switch.
     */
    private var isChange = false
    /**
     * Swaps the sides: a holds a copy of the B language and b a copy of A. Online, only the
     * in-memory property changes, with the B setter chained on the value that ALanguage(a)
     * returns. Afterwards refreshView redraws both labels.
     */
    private fun change() {

        val a = getBKeyLanguage()?.copy()
        val b = getAKeyLanguage()?.copy()
        if (isOnLine){
            val language = T3ChatApplication.onlineProperty?.ALanguage(a)
            language?.BLanguage(b)
        }else{
            // Offline, each side is resolved through OfflineUtils from the swapped pair of ids, so
            // the stored pair always comes from one consistent lookup. As with the setters, the
            // swapped ids are written to SpUtil, where the offline picker reads them.
            T3ChatApplication.offlineProperty
                    ?.ALanguage(OfflineLanguageUtils.getOfflineAlanguage(this,a!!.id, b!!.id))
                    ?.BLanguage(OfflineLanguageUtils.getOfflineBlanguage(this,a.id, b.id))
            SpUtil.setInt(this,"a_off_line_language_code",a!!.id)
            SpUtil.setInt(this,"b_off_line_language_code",b!!.id)
        }
        refreshView()
    }

    /**
     * Labels fall back to ids 64 for A and 3 for B when a side is unset, while the yuenan panel
     * uses 0 for A. Example: offline with no A language, tv_a shows the name of flag 64 and
     * tv_yn_a that of flag 0. A null flag leaves the text null.
     */
    private fun refreshView() {
        tvA?.text = ConfigUtils.getFlag(this,this.getAKeyLanguage()?.id?:64)?.name
        tvB?.text = ConfigUtils.getFlag(this,this.getBKeyLanguage()?.id?:3)?.name
        if (BuildConfig.FLAVOR == "yuenan"){
            findViewById<TextView>(R.id.tv_yn_a).text = ConfigUtils.getFlag(this,this.getAKeyLanguage()?.id?:0)?.name
            findViewById<TextView>(R.id.tv_yn_b).text = ConfigUtils.getFlag(this,this.getBKeyLanguage()?.id?:3)?.name
        }


    }

    /**
     * Picks the subname field that matches the system language by comparing it, in order, with
     * five resource strings. No match gives subname_tw, and an id with no flag, or a null subname,
     * gives an empty string.
     */
    private fun getLanguageName(id: Int): String{
        val language = ConfigUtils.getFlag(this,id)?:return ""
        val localLanguage = SystemLanguageService.getSystemLanguage()
        if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_yuenanyu)){
            return language.subname_vi ?:""
        }else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_hanyu)){
            return language.subname_ko ?:""
        }else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_japan)){
            return language.subname_ja ?:""
        }else if (localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_en)){
            return language.subname_en ?:""
        }else if(localLanguage == resources.getString(R.string.t3_chat_chat_module_yuenan_set_zh)){
            return language.subname_zh ?:""
        }else{
            return language.subname_tw ?:""
        }
    }

}
