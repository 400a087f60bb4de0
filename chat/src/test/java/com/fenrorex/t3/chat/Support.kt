package com.fenrorex.t3.chat

import com.fenrorex.chat.offline.utils.OfflineUtils
import com.fenrorex.stubs.Microphone
import com.fenrorex.stubs.Speaker
import com.fenrorex.t3.chat.base.Tip
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Runs the main looper until the condition holds, for results that come from other threads. */
fun waitFor(condition: () -> Boolean) {
    // 200 tries, 20 ms apart, give about 4 s before the test fails.
    repeat(200) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached")
}

/**
 * Forgets what earlier tests left in the app's process-wide helpers (the last toast, the last
 * allowed tap, what was played, the packet manager) and gives the microphone these utterances.
 */
fun freshDevice(vararg utterances: String) {
    for (name in arrayOf("toast", "oldMsg")) {
        // Tip is a Kotlin object, so its instance is the receiver for these fields.
        Tip::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Tip, null)
    }
    EventClickUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.set(EventClickUtil, null)
    Speaker.played.clear()
    // This is a static field, so the receiver is null.
    OfflineUtils::class.java.getDeclaredField("localManager").apply { isAccessible = true }.set(null, null)
    val said = File.createTempFile("microphone", ".txt").apply { deleteOnExit() }
    // One utterance per line, heard in this order.
    said.writeText(utterances.joinToString("\n"))
    System.setProperty(Microphone.PROPERTY, said.absolutePath)
}
