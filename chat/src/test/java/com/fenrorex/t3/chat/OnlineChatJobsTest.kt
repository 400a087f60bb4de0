/*
 * Robolectric tests of the online translation page of T3ChatMainActivity, started through the
 * package's launch intent. They cover voice turns from keys A and B, no network, replay by tapping
 * a bubble, typed text, swapping, the language picker and its saved order, the back dialog and
 * screen off. Each test starts from freshDevice and reads results from OnlineChatFragment's
 * adapter data and from Speaker.played. The say helper holds a key until recognised text sits in a
 * bubble still lacking its translation, then releases the key and waits for new speech. tearDown
 * destroys the screen because the page instance outlives it.
 */
package com.fenrorex.t3.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.fenrorex.moui.common.utils.SpUtil
import com.fenrorex.stubs.Speaker
import com.fenrorex.t3.chat.entity.ChatMsgEntity
import com.fenrorex.t3.chat.language.LanguageSelectActivity
import com.fenrorex.t3.chat.online.OnlineChatFragment
import com.fenrorex.travel3.common.utils.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OnlineChatJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<T3ChatMainActivity>
    private val main get() = screen.get()
    private val online get() = OnlineChatFragment.getInstance()
    private val bubbles get() = online.adapter!!.getData()!!

    @Before
    fun setUp() {
        freshDevice("good morning", "xin chao ban")
        // Starting from the launcher intent means the activity starts as the manifest declares,
        // which the first test checks.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        screen = Robolectric.buildActivity(T3ChatMainActivity::class.java, launch).setup()
    }

    /** The pages are process-wide; they can join the next test's screen once this one is gone. */
    @After
    fun tearDown() {
        screen.pause().stop().destroy()
    }

    /**
     * Goes through the activity's key dispatch, so BaseActivity's onKeyDown and onKeyUp map the
     * codes to A and B presses.
     */
    private fun key(code: Int, action: Int) = main.dispatchKeyEvent(KeyEvent(action, code))

    private fun say(code: Int) {
        val before = Speaker.played.size
        key(code, KeyEvent.ACTION_DOWN)
        // A bubble with source text but a null target means the turn is still open, and only then
        // is the key released.
        waitFor { bubbles.isNotEmpty() && bubbles.last().targetMsg == null && !bubbles.last().sourceMsg.isNullOrEmpty() }
        key(code, KeyEvent.ACTION_UP)
        // Compares against the size before this turn, so repeated calls each wait for their own
        // speech.
        waitFor { Speaker.played.size > before }
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun noNetwork() {
        // A null active network is how these tests take the device offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    @Test
    fun startsThroughTheManifestOnTheOnlinePage() {
        // The application class the manifest starts implements IApplication.
        assertTrue(app is IApplication)
        assertEquals("Online translation", text(R.id.tv_title))
        assertEquals("中文", text(R.id.tv_a))
        assertEquals("English", text(R.id.tv_b))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rl_yn).visibility)
    }

    @Test
    fun voiceConversationFromBothSides() {
        key(Device.build().KEY_A_CODE, KeyEvent.ACTION_DOWN)
        // While key A is held, the back button and the language row are disabled.
        assertFalse(main.findViewById<View>(R.id.ll_left).isEnabled)
        assertFalse(main.findViewById<View>(R.id.ll_a_language).isEnabled)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_talk_bg).visibility)
        waitFor { bubbles.isNotEmpty() }
        key(Device.build().KEY_A_CODE, KeyEvent.ACTION_UP)
        // Key up re-enables them even before any speech plays.
        assertTrue(main.findViewById<View>(R.id.ll_left).isEnabled)
        waitFor { Speaker.played.isNotEmpty() }
        say(Device.build().KEY_B_CODE)

        // The A turn is marked as mine and the B turn is not. A's Chinese side translates to en,
        // and B's text translates to zh.
        assertEquals(listOf(true, false), bubbles.map { it.isMySelf })
        assertEquals(listOf("good morning", "xin chao ban"), bubbles.map { it.sourceMsg })
        assertEquals(listOf("(en) good morning", "(zh) xin chao ban"), bubbles.map { it.targetMsg })
        assertEquals(listOf("en: (en) good morning", "zh: (zh) xin chao ban"), Speaker.played)
        // Once the speech has finished, no bubble's voice icon keeps playing.
        waitFor { bubbles.none { it.playing == true } }

        // Rows are populated so their text views can be read as drawn: the A row shows its
        // translation, and the B row shows its source.
        val list = online.refresh!!
        shadowOf(list).populateItems()
        assertEquals("(en) good morning", list.getChildAt(0).findViewById<TextView>(R.id.tv_a_translate_msg).text)
        assertEquals("xin chao ban", list.getChildAt(1).findViewById<TextView>(R.id.tv_b_msg).text)
    }

    @Test
    fun voiceWithoutNetworkWarnsAndUnlocks() {
        noNetwork()
        // Without network, key B shows the error toast and leaves every control unlocked, with no
        // bubble added.
        key(Device.build().KEY_B_CODE, KeyEvent.ACTION_DOWN)
        assertEquals(app.getString(R.string.t3_chat_network_error), ShadowToast.getTextOfLatestToast())
        assertTrue(main.findViewById<View>(R.id.ll_left).isEnabled)
        assertTrue(main.findViewById<View>(R.id.tv_translate).isEnabled)
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_talk_bg).visibility)
        assertTrue(bubbles.isEmpty())
    }

    @Test
    fun tappingABubbleSpeaksItsTranslationAgain() {
        say(Device.build().KEY_A_CODE)
        say(Device.build().KEY_B_CODE)
        Speaker.played.clear()
        // Row 1 is the B bubble, so tapping it replays only its zh translation.
        shadowOf(online.refresh!!).performItemClick(1)
        waitFor { Speaker.played.isNotEmpty() }
        assertEquals(listOf("zh: (zh) xin chao ban"), Speaker.played)
    }

    private fun type(text: String) {
        // Taps closer than the debounce interval are ignored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        main.findViewById<TextView>(R.id.edit_content).text = text
        main.findViewById<View>(R.id.tv_translate).performClick()
    }

    @Test
    fun typedTextBecomesABubbleWithItsTranslation() {
        // Empty text adds no bubble, even after the looper has run.
        type("")
        ShadowLooper.idleMainLooper()
        assertTrue(bubbles.isEmpty())
        type("see you")
        waitFor { bubbles.singleOrNull()?.targetMsg != null }
        val bubble = bubbles.single()
        assertEquals("see you", bubble.sourceMsg)
        assertEquals("(en) see you", bubble.targetMsg)
        assertEquals(true, bubble.isMySelf)
        // Calling freshDevice before the tap leaves Speaker.played holding only the replay, as the
        // assertion after it shows.
        freshDevice()
        shadowOf(online.refresh!!).performItemClick(0)
        waitFor { Speaker.played.isNotEmpty() }
        assertEquals(listOf("en: (en) see you"), Speaker.played)

        noNetwork()
        freshDevice()
        // While offline, typing again shows the network error and adds no second bubble.
        type("again")
        assertEquals(app.getString(R.string.t3_chat_network_error), ShadowToast.getTextOfLatestToast())
        assertEquals(1, bubbles.size)
    }

    @Test
    fun swapExchangesTheLanguages() {
        // The swap updates the shared onlineProperty and all four labels, including the rl_yn
        // pair.
        main.findViewById<View>(R.id.iv_change).performClick()
        assertEquals(3, T3ChatApplication.onlineProperty!!.ALanguage.id)
        assertEquals(0, T3ChatApplication.onlineProperty!!.BLanguage.id)
        assertEquals(listOf("English", "中文", "English", "中文"), listOf(text(R.id.tv_a), text(R.id.tv_b), text(R.id.tv_yn_a), text(R.id.tv_yn_b)))
    }

    @Test
    fun languageSelectionReturnsThePickedLanguage() {
        main.findViewById<View>(R.id.ll_b_language).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The picker is told the B side's current id, 3.
        assertEquals(3, request.intent.getIntExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, -1))

        val select = Robolectric.buildActivity(LanguageSelectActivity::class.java, request.intent).setup().get()
        val list = select.findViewById<ListView>(R.id.lv_content)
        shadowOf(list).populateItems()
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it) as com.fenrorex.chat.offline.entity.LanguageItem }
        // Without a given id list, the picker shows seven ids with only 3 checked and its tick
        // visible in row 3.
        assertEquals(listOf(0, 1, 2, 3, 4, 64, 108), rows.map { it.id })
        assertEquals(listOf(3), rows.filter { it.isChecked }.map { it.id })
        assertEquals("English", rows[3].childName)
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById<View>(R.id.iv_select).visibility)

        // Picking row 1 returns id 1, which is stored under b_language_code and shown as 日本語.
        shadowOf(list).performItemClick(1)
        assertTrue(select.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        assertEquals(1, T3ChatApplication.onlineProperty!!.BLanguage.id)
        assertEquals(1, SpUtil.getInt(app, "b_language_code", -1))
        assertEquals("日本語", text(R.id.tv_b))

        // The saved order puts the checked language first next time.
        val again = Robolectric.buildActivity(LanguageSelectActivity::class.java,
                Intent(app, LanguageSelectActivity::class.java).putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, 4)).setup().get()
        val ordered = again.findViewById<ListView>(R.id.lv_content).adapter
        // The result 4, 1, 0, 2, 3, 64, 108 is the first list with the checked id 4 and then 1,
        // the earlier pick, moved to the front.
        assertEquals(listOf(4, 1, 0, 2, 3, 64, 108), (0 until ordered.count).map { (ordered.getItem(it) as com.fenrorex.chat.offline.entity.LanguageItem).id })
    }

    @Test
    fun languageSelectionOffersExactlyTheGivenIdsDespiteAnOlderOrder() {
        // Opens the picker with the given id list, the first id checked, and picks its last row,
        // which saves an order.
        fun open(vararg ids: Int): List<Int> {
            val intent = Intent(app, LanguageSelectActivity::class.java).putExtra(LanguageSelectActivity.EXTRA_CHECK_LANG_ID, ids[0])
                    .putIntegerArrayListExtra(LanguageSelectActivity.EXTRA_ALL_LANG_ID, ArrayList(ids.toList()))
            val select = Robolectric.buildActivity(LanguageSelectActivity::class.java, intent).setup().get()
            val list = select.findViewById<ListView>(R.id.lv_content)
            val shown = (0 until list.adapter.count).map { (list.adapter.getItem(it) as com.fenrorex.chat.offline.entity.LanguageItem).id }
            shadowOf(list).performItemClick(shown.size - 1)
            return shown
        }
        assertEquals(listOf(0, 1, 2), open(0, 1, 2))
        // The order saved by that pick holds other ids: the new set is offered whole.
        assertEquals(listOf(4, 64, 108), open(4, 64, 108))
    }

    @Test
    fun languageSelectionKeeps108WithChineseOnly() {
        // With exclusion on for 108, tapping row 3 is refused and the picker stays open, while row
        // 0 is accepted and finishes it.
        val intent = Intent(app, LanguageSelectActivity::class.java).putExtra(LanguageSelectActivity.EXTRA_EXCLUSION, true)
                .putExtra(LanguageSelectActivity.EXTRA_EXCLUSION_LANG_ID, 108)
        val select = Robolectric.buildActivity(LanguageSelectActivity::class.java, intent).setup().get()
        val list = select.findViewById<ListView>(R.id.lv_content)
        shadowOf(list).performItemClick(3)
        assertFalse(select.isFinishing)
        shadowOf(list).performItemClick(0)
        assertTrue(select.isFinishing)
    }

    @Test
    fun backDialogCancelsOrClearsAndFinishes() {
        // One voice turn gives a bubble to clear.
        say(Device.build().KEY_A_CODE)
        main.findViewById<View>(R.id.ll_left).performClick()
        // Cancel keeps the screen and its bubble.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(main.isFinishing)
        assertEquals(1, bubbles.size)

        main.findViewById<View>(R.id.ll_left).performClick()
        // OK finishes the screen and empties the bubbles.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        assertTrue(main.isFinishing)
        assertTrue(bubbles.isEmpty())
    }

    @Test
    fun screenOffStopsPlayback() {
        say(Device.build().KEY_A_CODE)
        // Both the bubble and Speaker are marked as playing, so the broadcast has something to
        // stop.
        bubbles[0].playing = true
        Speaker.playing = true
        // The screen off broadcast clears the bubble's playing flag and stops Speaker.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor { bubbles[0].playing == false }
        assertFalse(Speaker.playing)
    }
}
