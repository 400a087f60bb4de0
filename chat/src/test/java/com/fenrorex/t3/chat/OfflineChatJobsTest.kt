/*
 * Robolectric tests of the offline translation page of T3ChatMainActivity and its two language
 * screens. They cover the stored pair, swapping, key-driven voice turns, typed text, the
 * unsupported language toast, the packet manager and the pair picker. Each test starts from
 * freshDevice, opens the main screen on page 1, and marks packets ready through
 * OfflineUtils.getPacket when the engine is needed. Results are read from the shared fragment's
 * adapter data and from Speaker.played. Because the fragment instance is process-wide, tearDown
 * destroys the screen before the next test builds one.
 */
package com.fenrorex.t3.chat

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.fenrorex.ai.local.impl.LocalManager
import com.fenrorex.chat.offline.entity.DownOfflineLangItem
import com.fenrorex.chat.offline.utils.OfflineUtils
import com.fenrorex.moui.common.utils.SpUtil
import com.fenrorex.stubs.Speaker
import com.fenrorex.t3.chat.entity.OffLineLanguageEntity
import com.fenrorex.t3.chat.language.OffLanguageManagerActivity
import com.fenrorex.t3.chat.language.OffLanguageSelectActivity
import com.fenrorex.t3.chat.offline.OfflineChatFragment
import com.fenrorex.travel3.common.utils.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OfflineChatJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<T3ChatMainActivity>
    private val main get() = screen.get()
    /**
     * Bubbles come from the fragment's shared instance, not from this screen object.
     */
    private val bubbles get() = OfflineChatFragment.instance.adapter!!.getData()!!

    @Before
    fun setUp() {
        freshDevice("bonjour", "thank you")
        LocalManager.stepMillis = 10
        screen = Robolectric.buildActivity(T3ChatMainActivity::class.java).setup()
        // Page 1 of the ViewPager is the offline page, as the title check in the first test
        // confirms.
        main.findViewById<android.support.v4.view.ViewPager>(R.id.vp_content).currentItem = 1
    }

    /** The pages are process-wide; they can join the next test's screen once this one is gone. */
    @After
    fun tearDown() {
        screen.pause().stop().destroy()
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun ready(vararg languageIds: Int) {
        // Marks packets ready by language id. Ids 0 and 3 are the default pair, as the picker
        // request in a later test shows.
        languageIds.forEach { OfflineUtils.getPacket(app, it).state = LocalManager.READY }
    }

    /**
     * Only key A is used here. Key down starts a voice turn and key up ends it.
     */
    private fun key(action: Int) = main.dispatchKeyEvent(KeyEvent(action, Device.build().KEY_A_CODE))

    @Test
    fun offlinePageShowsTheStoredOfflinePair() {
        assertEquals("Offline translation", text(R.id.tv_title))
        assertEquals(listOf("中文", "English"), listOf(text(R.id.tv_a), text(R.id.tv_b)))
    }

    @Test
    fun swappedOfflinePairOpensThePickerSwapped() {
        main.findViewById<View>(R.id.iv_change).performClick()
        assertEquals(listOf("English", "中文"), listOf(text(R.id.tv_a), text(R.id.tv_b)))
        main.findViewById<View>(R.id.ll_a_language).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        // After the swap the picker is asked for 3 to 0, the swapped order.
        assertEquals(listOf(3, 0), listOf(request.getIntExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_FROM, -1), request.getIntExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_TO, -1)))
    }

    @Test
    fun keysAfterLeavingDoNothing() {
        ready(0, 3)
        // After onBack the page ignores key A: no bubble appears and nothing is spoken, even with
        // both packets ready.
        OfflineChatFragment.instance.onBack()
        key(KeyEvent.ACTION_DOWN)
        key(KeyEvent.ACTION_UP)
        assertTrue(bubbles.isEmpty())
        assertTrue(Speaker.played.isEmpty())
    }

    @Test
    fun packetsNotReadyAskToDownloadAndUnlock() {
        // With no packet ready, key down opens a dialog instead of starting to listen.
        key(KeyEvent.ACTION_DOWN)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.t3_chat_no_download_offline), dialog.findViewById<TextView>(R.id.tv_content).text)
        // OK leads to the packet manager. The back button and language row stay enabled, so the
        // screen is not left locked.
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals(OffLanguageManagerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.findViewById<View>(R.id.ll_left).isEnabled)
        assertTrue(main.findViewById<View>(R.id.ll_a_language).isEnabled)
        // The key up that follows adds no bubble.
        key(KeyEvent.ACTION_UP)
        assertTrue(bubbles.isEmpty())
    }

    @Test
    fun packetManagerListsTogglesEditAndDownloads() {
        val manager = Robolectric.buildActivity(OffLanguageManagerActivity::class.java).setup().get()
        val list = manager.findViewById<ListView>(R.id.lv_content)
        fun items() = (0 until list.adapter.count).map { list.adapter.getItem(it) as DownOfflineLangItem }
        // Populates the rows, then reads the drawable level of each row's state icon.
        fun levels(): List<Int> {
            shadowOf(list).populateItems()
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<ImageView>(R.id.iv_state).drawable.level }
        }
        assertEquals(listOf("zh", "en", "ja", "vi"), items().map { it.packet.langId })
        assertEquals(listOf(1, 1, 1, 1), levels())

        manager.findViewById<View>(R.id.ll_right).performClick()
        assertEquals(app.getString(R.string.t3_chat_cancel), manager.findViewById<TextView>(R.id.tv_right).text)
        // All four rows start at level 1, switch to level 2 while editing, and return to level 1
        // after the second tap.
        assertEquals(listOf(2, 2, 2, 2), levels())
        manager.findViewById<View>(R.id.ll_right).performClick()
        assertEquals(app.getString(R.string.t3_chat_edit), manager.findViewById<TextView>(R.id.tv_right).text)
        assertEquals(listOf(1, 1, 1, 1), levels())

        // Tapping row 1 downloads the en packet. Only that packet reaches state 4, READY, and its
        // icon level drops to 0 while the others stay at 1.
        shadowOf(list).performItemClick(1)
        waitFor { items()[1].packet.state == LocalManager.READY }
        assertEquals(listOf(0, 4, 0, 0), items().map { it.packet.state })
        assertEquals(listOf(1, 0, 1, 1), levels())
    }

    @Test
    fun offlinePairSelectionReturnsAReadyPair() {
        main.findViewById<View>(R.id.ll_a_language).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The default offline pair is 0 to 3.
        assertEquals(0, request.intent.getIntExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_FROM, -1))
        assertEquals(3, request.intent.getIntExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_TO, -1))

        // The picker is built from the very intent the main screen sent.
        val select = Robolectric.buildActivity(OffLanguageSelectActivity::class.java, request.intent).setup().get()
        val list = select.findViewById<ListView>(R.id.lv_content)
        val pairs = (0 until list.adapter.count).map { list.adapter.getItem(it) as OffLineLanguageEntity }
        // The offered pairs are 0-3, 0-1, 3-1 and 0-64, and only 0-3, the current pair, is
        // checked.
        assertEquals(listOf("0-3", "0-1", "3-1", "0-64"), pairs.map { "${it.fromLanguageId}-${it.toLanguageId}" })
        assertEquals(listOf(true, false, false, false), pairs.map { it.isCheck })

        // Picking 0-1 while its packets are not ready opens the packet manager and keeps the
        // picker open.
        shadowOf(list).performItemClick(1)
        assertEquals(OffLanguageManagerActivity::class.java.name, shadowOf(select).nextStartedActivity.component!!.className)
        assertFalse(select.isFinishing)

        // Once 0 and 1 are ready, the same tap finishes the picker with a result.
        ready(0, 1)
        shadowOf(list).performItemClick(1)
        assertTrue(select.isFinishing)
        // Feeding that result back stores 0 and 1 under the offline pair keys and relabels the
        // page from 中文/English to 中文/日本語.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        assertEquals(listOf(0, 1), listOf(SpUtil.getInt(app, "a_off_line_language_code", -1), SpUtil.getInt(app, "b_off_line_language_code", -1)))
        assertEquals(listOf("中文", "日本語"), listOf(text(R.id.tv_a), text(R.id.tv_b)))
    }

    @Test
    fun offlinePairSelectionChecksThePairEitherWay() {
        // Requesting 1 to 3 checks the 3-1 pair in the third row, so a pair matches in either
        // direction.
        val intent = Intent(app, OffLanguageSelectActivity::class.java)
                .putExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_FROM, 1)
                .putExtra(OffLanguageSelectActivity.REQUEST_CHOICEOFFLINELANG_TO, 3)
        val list = Robolectric.buildActivity(OffLanguageSelectActivity::class.java, intent).setup().get().findViewById<ListView>(R.id.lv_content)
        assertEquals(listOf(false, false, true, false), (0 until list.adapter.count).map { (list.adapter.getItem(it) as OffLineLanguageEntity).isCheck })
    }

    @Test
    fun offlineConversationSpeaksTheTranslation() {
        ready(0, 3)
        key(KeyEvent.ACTION_DOWN)
        // The talk overlay shows while key A is held.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_talk_bg).visibility)
        key(KeyEvent.ACTION_UP)
        waitFor { bubbles.size == 1 && Speaker.played.isNotEmpty() }
        val bubble = bubbles.single()
        assertEquals(true, bubble.isMySelf)
        assertEquals("bonjour", bubble.sourceMsg)
        // The translation prefixes the target code, here en, and the speaker log records it as
        // that code, a colon and the translation.
        assertEquals("(en) bonjour", bubble.targetMsg)
        assertEquals(listOf("en: (en) bonjour"), Speaker.played)
    }

    @Test
    fun vietnameseIsNotSupportedOffline() {
        // Language 64 is marked ready, so the toast comes from the language itself rather than
        // from a missing packet.
        ready(0, 3, 64)
        SpUtil.setInt(app, "b_off_line_language_code", 64)
        key(KeyEvent.ACTION_DOWN)
        assertEquals(app.getString(R.string.t3_chat_not_support_yuenan), ShadowToast.getTextOfLatestToast())
        // The refusal leaves the controls enabled and the overlay hidden.
        assertTrue(main.findViewById<View>(R.id.ll_left).isEnabled)
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_talk_bg).visibility)
    }

    @Test
    fun typedTextTranslatesOffline() {
        ready(0, 3)
        // One second of clock clears EventClickUtil's 500 ms window, so the translate tap is
        // allowed through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        main.findViewById<TextView>(R.id.edit_content).text = "good night"
        main.findViewById<View>(R.id.tv_translate).performClick()
        waitFor { bubbles.size == 1 && Speaker.played.isNotEmpty() }
        assertEquals("good night", bubbles[0].sourceMsg)
        assertEquals("(en) good night", bubbles[0].targetMsg)
        assertEquals(listOf("en: (en) good night"), Speaker.played)

        // Text put into another language is spoken in that language.
        Speaker.played.clear()
        // Called directly with 0 to 1 instead of the stored pair, so the speech comes out in ja.
        OfflineChatFragment.instance.onTextTranslate("good night", OfflineUtils.getLanguage(0, app), OfflineUtils.getLanguage(1, app))
        waitFor { bubbles.size == 2 && Speaker.played.isNotEmpty() }
        assertEquals(listOf("ja: (ja) good night"), Speaker.played)
    }
}
