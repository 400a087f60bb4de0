/*
 * Runs a two-page dialogue translator: a pager with an online page and an offline page, a radio
 * menu that follows the pager, and two language labels, A and B. The label codes are kept in
 * SpUtil under separate online and offline keys. A single OnKeyTouchListener, set through
 * setOnKeyTouchListener, receives every touch, cancel, language change, back and key event that
 * the activity forwards. Touching A or B locks the back button, both language buttons and pager
 * scrolling until onTouchCancel unlocks them. Language pickers report back through
 * onActivityResult: request 1 comes from the online picker and request 2 from the offline one.
 */
package com.fenrorex.t3.chat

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
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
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
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.NetworkUtils

@Route(path = "/dialogue/main")
class MainActivity : BaseActivity<IPresenter>() {

    /**
     * The pager type has setCanScroll, which the touch handlers use to stop page swipes while a
     * recording runs.
     */
    private var vpContent: IViewPager? = null
    /**
     * The list index is also the pager position and the radio child index: 0 is the online page
     * and 1 is the offline page.
     */
    private var pageArray: ArrayList<Fragment> = ArrayList()
    private var llVoice: LinearLayout? = null
    private var ivVoice: ImageView? = null
    /**
     * Stays null until some caller registers a listener; every forward uses a safe call, so events
     * are dropped silently until then.
     */
    private var keyListener: OnKeyTouchListener? = null
    private var tvA: TextView? = null
    private var tvB: TextView? = null
    /**
     * Tracks a pending online language pick: -1 means none, 0 means label A and 1 means label B.
     * onActivityResult reads it and then resets it to -1.
     */
    private var isAorB = -1
    /**
     * True on page 0. It decides which picker the language buttons open and whether a touch needs
     * the network or downloaded offline packets.
     */
    private var isOnLine = true

    /**
     * Shared by the missing-packet dialog and the back dialog; it holds whichever dialog was
     * created last.
     */
    private var dialog: Dialog? = null


    /**
     * Registered in initData and unregistered in release, so those two calls must stay paired.
     */
    private var iReceiver: BroadcastReceiver? = null

    override fun setContentView(): Int {
        return R.layout.t3_chat_activity_main
    }

    /**
     * Fills the adapter's backing list in pager order and starts listening for screen-off
     * broadcasts.
     */
    override fun initData() {
        pageArray.add(OnlineChatFragment.getInstance())
        pageArray.add(OfflineChatFragment.getInstance())
        iReceiver = Receiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(iReceiver, intentFilter)
    }

    /**
     * Declared inner so it can reach keyListener; turning the screen off cancels the listener's
     * current work.
     */
    inner class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Intent.ACTION_SCREEN_OFF == intent?.action) {
                keyListener?.onCancel()
            }
        }

    }

    override fun initViews(bundle: Bundle?) {
        // Only warns when there is no network; setup goes on either way.
        if (!NetworkUtils.hasNetwork(this)) {
            this@MainActivity.runOnUiThread(Runnable {
                Tip.showToast(this@MainActivity, this@MainActivity.resources.getString(R.string.network_error))
            })
        }

        vpContent = findViewById(R.id.vp_content)

        // getItem returns the fragment instances from pageArray directly, so the page count and
        // order come straight from that list.
        vpContent!!.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return pageArray[position]
            }

            override fun getCount(): Int {
                return pageArray.size
            }
        }
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_online_translate)
        llVoice = findViewById(R.id.ll_talk_bg)
        ivVoice = findViewById(R.id.iv_voice)
        tvA = findViewById(R.id.tv_a)
        tvB = findViewById(R.id.tv_b)
        // With no saved code, A shows language 0 and B shows language 3. If ConfigUtils finds no
        // language for a code, the label is left blank instead of throwing.
        tvA?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "a_language_code", 0))?.name ?: ""
        tvB?.text = ConfigUtils.getLanguage(this, SpUtil.getInt(this, "b_language_code", 3))?.name ?: ""

        // Checks radio child 0 so the menu matches the pager's starting page 0.
        val radioButton = findViewById<RadioGroup>(R.id.rg_menu).getChildAt(0) as RadioButton
        radioButton.setChecked(true)
    }

    override fun initEvent() {
        // Cancels the listener first, so no recording or playback keeps running while a picker is
        // open.
        findViewById<LinearLayout>(R.id.ll_a_language).setOnClickListener {
            keyListener?.onCancel()
            if (isOnLine) {
                val intent = Intent(this@MainActivity, LanguageSelectActivity::class.java)
                // The history ids come from LangHistoryHelper's historyBLangList, mapped through
                // getLanguagesId. The current A code is sent as the checked id.
                intent.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID, getLanguagesId(LangHistoryHelper(this@MainActivity).historyBLangList))
                intent.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, SpUtil.getInt(this, "a_language_code", 0))
                startActivityForResult(intent, 1)
                // Set after the launch so onActivityResult knows to store the result as language
                // A.
                isAorB = 0
            } else {
                // The offline picker is given both current codes and returns both. That is why
                // this branch leaves isAorB unchanged.
                val intent = Intent(this@MainActivity, ChoiceOfflineLanguageActivity::class.java)
                intent.putExtra("request_choicofflinelanguagefrom", SpUtil.getInt(this, "a_off_line_language_code", 0))
                intent.putExtra("request_choicofflinelanguageto", SpUtil.getInt(this, "b_off_line_language_code", 3))
                startActivityForResult(intent, 2)
            }
        }
        //切换b按钮
        findViewById<LinearLayout>(R.id.ll_b_language).setOnClickListener {
            // Mirrors the A button, but sends the current B code (default 3) and marks the pick as
            // B.
            keyListener?.onCancel()
            if (isOnLine) {
                val intent = Intent(this@MainActivity, LanguageSelectActivity::class.java)
                intent.putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_HISTORY_LANG_ID, getLanguagesId(LangHistoryHelper(this@MainActivity).historyBLangList))
                intent.putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, SpUtil.getInt(this, "b_language_code", 3))
                startActivityForResult(intent, 1)
                isAorB = 1
            } else {
                val intent = Intent(this@MainActivity, ChoiceOfflineLanguageActivity::class.java)
                intent.putExtra("request_choicofflinelanguagefrom", SpUtil.getInt(this, "a_off_line_language_code", 0))
                intent.putExtra("request_choicofflinelanguageto", SpUtil.getInt(this, "b_off_line_language_code", 3))
                startActivityForResult(intent, 2)
            }
        }

        // Keeps the title, the labels, the radio menu and isOnLine in step with the visible page.
        vpContent!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Called repeatedly while a page is dragged, and position is the page at the left
                // edge. While swiping between the two pages, everything below can run many times,
                // and each run cancels any touch.
                val radioButton = findViewById<RadioGroup>(R.id.rg_menu).getChildAt(position) as RadioButton
                radioButton.isChecked = true
                // On page 0 the recording is cancelled before the labels switch. On page 1 the
                // labels and isOnLine switch first and the cancel comes last. The offline labels
                // use the separate "*_off_line_*" keys, but with the same defaults 0 and 3.
                if (position == 0) {
                    onTouchCancel()
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_online_translate)
                    tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_language_code", 0))!!.name
                    tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_language_code", 3))!!.name
                    isOnLine = true
                } else {
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.t3_chat_leave_translate)
                    tvA?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", 0))!!.name
                    tvB?.text = ConfigUtils.getLanguage(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", 3))!!.name
                    isOnLine = false
                    onTouchCancel()
                }
            }

            // Also cancels once a page settles, even when no scroll callback came before it.
            override fun onPageSelected(position: Int) {
                keyListener?.onCancel()
            }

        })

        // Back goes through a confirm dialog instead of closing at once.
        findViewById<LinearLayout>(R.id.ll_left).setOnClickListener {
            showBackDialog()
        }

    }

    override fun pause() {

    }

    /**
     * Unregisters the receiver that initData registered.
     */
    override fun release() {
        unregisterReceiver(iReceiver)
    }

    override fun refresh() {

    }

    /**
     * No presenter is used; this screen talks only to the listener.
     */
    override fun initPresenter(): IPresenter? {
        return null
    }

    /**
     * Locks the back button, the language buttons and paging before anything else. Offline,
     * showDialog decides whether recording can start; online, a network check comes first.
     */
    override fun onTouchAClick() {
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = false
        findViewById<LinearLayout>(R.id.ll_a_language).isEnabled = false
        findViewById<LinearLayout>(R.id.ll_b_language).isEnabled = false
        vpContent?.setCanScroll(false)
        if (!isOnLine) {
            showDialog(true)
        } else {
            if (!NetworkUtils.hasNetwork(this)) {
                this@MainActivity.runOnUiThread(Runnable {
                    Tip.showToast(this@MainActivity, this@MainActivity.resources.getString(R.string.network_error))
                })
                return
            }
            // Shows the voice panel with a freshly loaded animation, then tells the listener that
            // A was touched.
            llVoice?.visibility = View.VISIBLE
            val animator = ContextCompat.getDrawable(this@MainActivity, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
            ivVoice?.setImageDrawable(animator)
            animator.start()

            keyListener?.onTouchA()
        }
    }

    /**
     * Same flow as onTouchAClick, but it passes false to showDialog and forwards onTouchB.
     */
    override fun onTouchBClick() {
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = false
        vpContent?.setCanScroll(false)
        findViewById<LinearLayout>(R.id.ll_a_language).isEnabled = false
        findViewById<LinearLayout>(R.id.ll_b_language).isEnabled = false
        if (!isOnLine) {
            showDialog(false)
        } else {
            if (!NetworkUtils.hasNetwork(this)) {
                this@MainActivity.runOnUiThread(Runnable {
                    Tip.showToast(this@MainActivity, this@MainActivity.resources.getString(R.string.network_error))
                })
                return
            }
            llVoice?.visibility = View.VISIBLE
            // 加载动画并开始执行动画
            val animator = ContextCompat.getDrawable(this@MainActivity, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
            ivVoice?.setImageDrawable(animator)
            animator.start()
            keyListener?.onTouchB()
        }

    }

    /**
     * Undoes the locks set by either touch handler and hides the voice panel. It then forwards the
     * cancel to the listener.
     */
    override fun onTouchCancel() {
        findViewById<LinearLayout>(R.id.ll_left).isEnabled = true
        vpContent?.setCanScroll(true)
        findViewById<LinearLayout>(R.id.ll_a_language).isEnabled = true
        findViewById<LinearLayout>(R.id.ll_b_language).isEnabled = true
        llVoice?.visibility = View.GONE
        // 停止动画并显示第一帧
        val animator = ContextCompat.getDrawable(this@MainActivity, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
        ivVoice?.setImageDrawable(animator.getFrame(0))
        animator.stop()
        keyListener?.onTouchCancel()
    }

    /**
     * isAOrB true means language A was touched. Recording starts only when both offline packets
     * are downloaded; otherwise the dialog offers to open offline file management.
     */
    private fun showDialog(isAOrB: Boolean) {
        // If no offline code is saved, the fallback id comes from LanguageUtils with 0 and 3 as
        // arguments. That fallback can differ from the plain 0 and 3 used for the labels.
        val packetA = OfflineUtils.getPacket(this@MainActivity, SpUtil.getInt(this@MainActivity, "a_off_line_language_code", LanguageUtils.getOfflineAlanguage(this@MainActivity, 0, 3).id))
        val packetB = OfflineUtils.getPacket(this@MainActivity, SpUtil.getInt(this@MainActivity, "b_off_line_language_code", LanguageUtils.getOfflineBlanguage(this@MainActivity, 0, 3).id))
        // state 4: offline packet fully downloaded
        if (packetA?.state == 4 && packetB?.state == 4) {
            if (isAOrB) {
                llVoice?.visibility = View.VISIBLE
                val animator = ContextCompat.getDrawable(this@MainActivity, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                ivVoice?.setImageDrawable(animator)
                animator.start()

                // Playback is stopped first, so the recording that onTouchA starts goes on.
                keyListener?.onCancel()
                keyListener?.onTouchA()
            } else {
                llVoice?.visibility = View.VISIBLE
                val animator = ContextCompat.getDrawable(this@MainActivity, R.drawable.t3_chat_talk_voice_anim) as AnimationDrawable
                ivVoice?.setImageDrawable(animator)
                animator.start()
                keyListener?.onCancel()
                keyListener?.onTouchB()
            }
        } else {
            // Shown when either packet is missing or not downloaded. Yes opens
            // OfflineFileManageActivity; No only closes the dialog.
            dialog = Dialog(this@MainActivity, R.style.t3_chat_dialog_activity)
            dialog!!.setContentView(R.layout.t3_chat_view_dialog)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.show()
            dialog!!.findViewById<TextView>(R.id.tv_content).text = resources.getString(R.string.t3_chat_no_download_offline)
            dialog!!.findViewById<Button>(R.id.btn_cancel).text = resources.getString(R.string.t3_chat_no)
            dialog!!.findViewById<Button>(R.id.btn_ok).text = resources.getString(R.string.t3_chat_yes)
            dialog!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                dialog!!.dismiss()
            }
            dialog!!.findViewById<Button>(R.id.btn_ok).setOnClickListener {
                dialog!!.dismiss()
                startActivity(Intent(this@MainActivity, OfflineFileManageActivity::class.java))
            }
        }
    }

    /**
     * Keeps one listener only; a later call replaces the earlier one.
     */
    public fun setOnKeyTouchListener(onKeyTouchListener: OnKeyTouchListener) {
        keyListener = onKeyTouchListener
    }

    /**
     * Receives the touches, cancels, new language codes (cid), back confirmation and key events
     * that this activity forwards.
     */
    interface OnKeyTouchListener {
        fun onTouchA()
        fun onTouchB()
        fun onTouchCancel()
        fun onACode(cid: Int)
        fun onBCode(cid: Int)
        fun onBack()
        fun onCancel()
        fun returnKeyHandle(event: KeyEvent?): Boolean
    }

    /**
     * When a listener is set, its returnKeyHandle result decides the key event; otherwise
     * BaseActivity's handling applies.
     */
    override fun returnKeyEvent(event: KeyEvent?): Boolean {
        return if (keyListener != null) {
            keyListener?.returnKeyHandle(event)!!
        } else {
            super.returnKeyEvent(event)
        }
    }

    /**
     * Turns history entries into their lang_id values, keeping their order. Null or empty input
     * gives an empty list.
     */
    private fun getLanguagesId(languages: List<LangSelHistoryEntity>?): ArrayList<Int> {
        val ids: ArrayList<Int> = ArrayList()
        if (languages == null || languages.isEmpty()) {
            return ids
        }
        for (index in 0 until languages.size) {
            ids.add(languages[index].lang_id)
        }
        return ids
    }

    /**
     * Any result, including cancel, ends by clearing isAorB, so a later pick can't reuse a stale A
     * or B choice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An online pick updates only the label that was clicked and then sends its new code to
        // the listener.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            when (isAorB) {
                0 //保存为设定语种(A-设定-源语言)
                -> {
                    // Example: if the picker returns id 7, a_language_code becomes 7, label A
                    // shows language 7's name, and onACode(7) is called.
                    val cid: Int? = data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, 0)
                    SpUtil.setInt(this, "a_language_code", cid ?: 0)
                    tvA?.text = ConfigUtils.getLanguage(this, cid ?: 0)!!.name
                    keyListener?.onACode(cid!!)
                }
                1 //保存为设定语种(B-设定-目标语言)
                -> {
                    val cid: Int? = data?.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, 3)
                    SpUtil.setInt(this, "b_language_code", cid ?: 0)
                    tvB?.text = ConfigUtils.getLanguage(this, cid ?: 3)!!.name
                    keyListener?.onBCode(cid!!)
                }
            }

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // An offline pick saves both codes together, updates both labels and sends both codes
            // to the listener, A first.
            val afromCode: Int? = data?.getIntExtra("result_choicofflinelanguagefrom", 0)
            val btoCode: Int? = data?.getIntExtra("result_choicofflinelanguageto", 3)
            SpUtil.setInt(this, "a_off_line_language_code", afromCode!!)
            SpUtil.setInt(this, "b_off_line_language_code", btoCode!!)
            tvA?.text = ConfigUtils.getLanguage(this, afromCode)!!.name
            tvB?.text = ConfigUtils.getLanguage(this, btoCode)!!.name
            keyListener?.onACode(afromCode)
            keyListener?.onBCode(btoCode)
        }
        isAorB = -1
    }


    /**
     * Confirm closes the dialog, tells the listener onBack and then finishes the activity. Cancel
     * only closes the dialog.
     */
    private fun showBackDialog() {
        dialog = Dialog(this@MainActivity, R.style.t3_chat_dialog_activity)
        dialog!!.setContentView(R.layout.t3_chat_view_back_dialog)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()
        dialog!!.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dialog?.dismiss()
        }
        dialog!!.findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            dialog?.dismiss()
            keyListener?.onBack()
            finish()
        }
    }

}
