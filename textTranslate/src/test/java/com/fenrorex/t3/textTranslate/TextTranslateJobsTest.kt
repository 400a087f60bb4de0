package com.fenrorex.t3.textTranslate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.custom.common.utils.FileUtils
import com.fenrorex.message.application.MessageInitManager
import com.fenrorex.t3.textTranslate.text.TextTranslateActivity
import com.fenrorex.t3.textTranslate.text.TextTranslateContentActivity
import com.fenrorex.t3.textTranslate.text.TextTranslateHistoryActivity
import com.fenrorex.universal.utils.PrefsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TextTranslateJobsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            // Touching the object starts its server once for the whole run.
            Server.server
        }
    }

    /**
     * Both are getters, so each access uses the current test's application and storage path.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val historyDir get() = File("${FileUtils.sdCardPath}/translate_file")

    @Before
    fun setUp() {
        // The device's storage, which Robolectric leaves unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        resetTip()
        // The dialog opens only while this static flag is false, so a flag left set by an earlier
        // test would block it.
        TextTranslateDialogActivity.isShow = false
        // Deleting the directory lets history tests count exactly the files they wrote.
        historyDir.deleteRecursively()
    }

    /**
     * With no active network info, the screens treat the device as offline.
     */
    private fun noNetwork() {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /**
     * setup() takes the activity through create, start and resume, so initData and initViews have
     * already run when this returns.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    private fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun startsThroughTheManifestOnTheMainScreen() {
        assertTrue(app is DebugApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(TextTranslateMainActivity::class.java.name, launch.component!!.className)
        val main = start(TextTranslateMainActivity::class.java, launch)
        assertEquals("Text translation", main.findViewById<TextView>(R.id.tv_title).text)
    }

    @Test
    fun mainScreenOpensBothTranslationScreensAndCloses() {
        val main = start(TextTranslateMainActivity::class.java)
        main.findViewById<View>(R.id.ll_text_input).performClick()
        // Text input opens the TextTranslateActivity from another package, and file opens this
        // module's one, so the full names tell them apart.
        assertEquals(com.fenrorex.translate.text.activity.TextTranslateActivity::class.java.name, nextStarted(main)!!.component!!.className)
        main.findViewById<View>(R.id.ll_file).performClick()
        assertEquals(TextTranslateActivity::class.java.name, nextStarted(main)!!.component!!.className)
        main.findViewById<View>(R.id.ll_left).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun closedMainScreenNoLongerReceivesPushes() {
        Robolectric.buildActivity(TextTranslateMainActivity::class.java).setup().destroy()
        // Destroying the screen must unregister its push receiver from the application.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is com.fenrorex.t3.textTranslate.text.TranslateBroadcastReceiver })
    }

    @Test
    fun mainScreenWarnsWithoutNetwork() {
        noNetwork()
        start(TextTranslateMainActivity::class.java)
        assertEquals(app.getString(R.string.t3_texttranslate_network), toast())
    }

    @Test
    fun translationCodeIsIssuedForTheDeviceShownAndSaved() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val screen = start(TextTranslateActivity::class.java)
        val code = screen.findViewById<TextView>(R.id.tv_code)
        waitFor { code.text.isNotEmpty() }
        assertEquals(Server.server.codes["device-1"], code.text.toString())
        // The shown code must also be kept in preferences, where the push tests read it back.
        assertEquals(code.text.toString(), PrefsUtil.getPrefs(app, T3Cons.TRANSLATE_CODE, ""))
    }

    @Test
    fun translationCodeErrorsEndInTheirToasts() {
        // The server refuses a request without a device id.
        val refused = start(TextTranslateActivity::class.java)
        // The code request answers off the main thread, so the error toast arrives later.
        waitFor { toast() != null }
        assertEquals(app.getString(R.string.t3_texttranslate_load_code_error), toast())
        assertEquals("", refused.findViewById<TextView>(R.id.tv_code).text.toString())

        // Both resets are needed: the shadow's record, so waitFor sees a new toast, and Tip's
        // memory, so the same error text is shown again.
        ShadowToast.reset()
        resetTip()
        val url = T3Cons.getInstance().REQUEST_CODE
        // Nothing is expected to listen on loopback port 1, so this request fails at connection
        // rather than with a server reply.
        T3Cons.getInstance().REQUEST_CODE = "http://127.0.0.1:1/mono-biz-app/fileToDevice/getTranslationCode"
        try {
            start(TextTranslateActivity::class.java)
            waitFor { toast() != null }
            assertEquals(app.getString(R.string.t3_texttranslate_load_code_error), toast())
        } finally {
            // The URL lives on a shared instance and must be restored even if the assertion fails.
            T3Cons.getInstance().REQUEST_CODE = url
        }

        resetTip()
        noNetwork()
        start(TextTranslateActivity::class.java)
        // This check runs during start, so the toast is read without waiting.
        assertEquals(app.getString(R.string.common_module_error_network), toast())
    }

    private fun push(fileName: String, source: String, translation: String) {
        // The values are spliced into the JSON text unescaped, so they must hold no quotes or
        // backslashes.
        MessageInitManager.push(T3Cons.PUSH_URL, """{"data":"$translation","sourceLanguageId":"0","targetLanguageId":"3","sourceStr":"$source","fileName":"$fileName"}""")
    }

    @Test
    fun pushedTranslationOpensTheDialogOnceAndCancelReportsState5() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-2")
        val screen = start(TextTranslateActivity::class.java)
        waitFor { screen.findViewById<TextView>(R.id.tv_code).text.isNotEmpty() }
        val code = PrefsUtil.getPrefs(app, T3Cons.TRANSLATE_CODE, "")
        start(TextTranslateMainActivity::class.java)
        push("a.txt", "你好", "hello")
        push("b.txt", "再见", "goodbye")
        // Lets the main-thread work that the pushes posted run before the check.
        ShadowLooper.idleMainLooper()
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(TextTranslateDialogActivity::class.java.name, shown.component!!.className)
        // Two pushes must start exactly one dialog.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        val dialog = start(TextTranslateDialogActivity::class.java, shown)
        dialog.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(TextTranslateDialogActivity.isShow)
        // Cancel reports state "5" for this device's code in the background, and the server
        // records it by code.
        waitFor { Server.server.states[code] == "5" }
    }

    @Test
    fun dialogOkOpensTheContentOfTheLatestPush() {
        start(TextTranslateMainActivity::class.java)
        push("report.doc", "早上好", "good morning")
        ShadowLooper.idleMainLooper()
        // Reusing the started intent gives the dialog the push's extras.
        val dialog = start(TextTranslateDialogActivity::class.java, shadowOf(app).nextStartedActivity)
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        val content = nextStarted(dialog)!!
        assertEquals(TextTranslateContentActivity::class.java.name, content.component!!.className)
        // The dialog passes the translation on under the suffixed keys the content screen reads.
        assertEquals("good morning", content.getStringExtra("data1"))
        assertEquals("早上好", content.getStringExtra("sourceStr1"))
        assertEquals("report.doc", content.getStringExtra("fileName"))
        assertTrue(dialog.isFinishing)
    }

    private fun contentIntent(fileName: String, source: String, translation: String) =
            Intent(app, TextTranslateContentActivity::class.java).putExtra("data1", translation)
                    .putExtra("sourceLanguageId1", "0").putExtra("targetLanguageId1", "3")
                    .putExtra("sourceStr1", source).putExtra("fileName", fileName)

    @Test
    fun contentShowsThePushAndKeepsItForTheHistory() {
        val shown = start(TextTranslateContentActivity::class.java, contentIntent("a.txt", "你好", "hello"))
        assertEquals("你好", shown.findViewById<TextView>(R.id.tv_source).text)
        assertEquals("hello", shown.findViewById<TextView>(R.id.tv_target).text)
        assertEquals("a.txt", shown.findViewById<TextView>(R.id.tv_file_name).text)
        assertEquals("0 → 3", shown.findViewById<TextView>(R.id.tv_language).text)

        // single() fails if showing the push saved no file or more than one.
        val saved = historyDir.listFiles()!!.single()
        val reopened = start(TextTranslateContentActivity::class.java,
                Intent(app, TextTranslateContentActivity::class.java).putExtra("path", saved.absolutePath))
        assertEquals("你好", reopened.findViewById<TextView>(R.id.tv_source).text)
        assertEquals("hello", reopened.findViewById<TextView>(R.id.tv_target).text)
        // Opening by path must read the file without saving a copy.
        assertEquals(1, historyDir.listFiles()!!.size)
    }

    @Test
    fun emptyHistoryShowsTheEmptyViewWithoutEdit() {
        val history = start(TextTranslateHistoryActivity::class.java)
        assertEquals(View.GONE, history.findViewById<View>(R.id.tv_right).visibility)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun historyListsDeletesAndOpensSavedTranslations() {
        start(TextTranslateContentActivity::class.java, contentIntent("first.txt", "一", "one"))
        // The pause keeps the two millisecond prefixes distinct.
        Thread.sleep(5)
        start(TextTranslateContentActivity::class.java, contentIntent("second.txt", "二", "two"))
        // The history is expected to list entries in the reverse of getFiles' order.
        val listed = FileUtils.getFiles(historyDir.absolutePath)!!.map { it.absolutePath }.reversed()

        val history = start(TextTranslateHistoryActivity::class.java)
        val list = history.findViewById<ListView>(R.id.lv_content)
        // Lays out the rows so that clicks and child views exist.
        shadowOf(list).populateItems()
        assertEquals(2, list.adapter.count)
        assertEquals(listed, (0 until 2).map { (list.adapter.getItem(it) as com.fenrorex.t3.textTranslate.entity.HistoryEntity).path })

        shadowOf(list).performItemClick(0)
        val opened = nextStarted(history)!!
        assertEquals(TextTranslateContentActivity::class.java.name, opened.component!!.className)
        assertEquals(listed[0], opened.getStringExtra("path"))

        val edit = history.findViewById<TextView>(R.id.tv_right)
        // Switches to edit mode, and the toggle label becomes the cancel text.
        history.findViewById<View>(R.id.ll_right).performClick()
        assertEquals(app.getString(R.string.t3_texttranslate_cancel), edit.text)
        // In edit mode a row click opens nothing.
        shadowOf(list).performItemClick(0)
        assertEquals(null, nextStarted(history))

        // Each pass deletes the first row, and the adapter count and the file count must drop
        // together, to 1 and then 0.
        for (left in 1 downTo 0) {
            shadowOf(list).populateItems()
            list.getChildAt(0).findViewById<View>(R.id.tv_delete).performClick()
            assertEquals(left, list.adapter.count)
            assertEquals(left, historyDir.listFiles()!!.size)
        }
        // With no entries the toggle hides, but clicking it still returns the label to edit.
        assertEquals(View.GONE, history.findViewById<View>(R.id.ll_right).visibility)
        history.findViewById<View>(R.id.ll_right).performClick()
        assertEquals(app.getString(R.string.t3_texttranslate_edit), edit.text)
    }

    @Test
    fun fileUtilsWritesReadsListsAndSavesImages() {
        val file = FileUtils.createFile("translate_file", "note.txt")
        FileUtils.writeFileString(file, "héllo ")
        // The second write appends, as the joined result shows, and non-ASCII text must survive
        // both the write and the read.
        FileUtils.writeFileString(file, "wörld")
        assertEquals("héllo wörld", FileUtils.readFile(file.absolutePath))
        // No file descriptor of this process may still point at the file after the write and the
        // read.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { it.canonicalPath == file.canonicalPath })
        assertEquals(listOf("note.txt"), FileUtils.getFiles(historyDir.absolutePath)!!.map { it.name })
        // A missing directory and a missing file both give null rather than an error.
        assertEquals(null, FileUtils.getFiles("${historyDir.absolutePath}/missing"))
        assertEquals(null, FileUtils.readFile("${historyDir.absolutePath}/missing"))

        val image = FileUtils.saveImgToFile(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        // Saved images get a name of 32 lowercase hex digits plus ".jpg".
        assertTrue(image!!.name.matches(Regex("[0-9a-f]{32}\\.jpg")))
        assertTrue(image.length() > 0)
        // A null bitmap still yields a file.
        assertNotNull(FileUtils.saveImgToFile(null))
        assertTrue(FileUtils.deleteFile(image.absolutePath))
        // Deleting a file that is already gone returns false.
        assertFalse(FileUtils.deleteFile(image.absolutePath))
    }
}
