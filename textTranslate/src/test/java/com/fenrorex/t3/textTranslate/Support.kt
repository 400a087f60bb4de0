package com.fenrorex.t3.textTranslate

import com.fenrorex.stubs.FileToDeviceServer
import com.fenrorex.t3.chat.base.Tip
import org.robolectric.shadows.ShadowLooper

/** The file-to-device server stand-in, one for the whole run, started before the first app. */
object Server {
    /**
     * A Kotlin object initialises on first access, so the first touch of Server.server starts it
     * once per process.
     */
    val server = FileToDeviceServer().also { it.start() }
}

/** Runs the main looper until the condition holds, for results that come from other threads. */
fun waitFor(condition: () -> Boolean) {
    // At most 200 tries with a 20 ms sleep each, so roughly four seconds, plus looper time, before
    // giving up.
    repeat(200) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached")
}

/** Forgets the last toast that Tip showed in an earlier test, so the same text shows again. */
fun resetTip() {
    for (name in arrayOf("toast", "oldMsg")) {
        // Reaches Tip's static fields by name, so renaming them breaks the tests.
        Tip::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Tip, null)
    }
}
