package com.fenrorex.t3.chat

import android.app.Activity
import com.fenrorex.stubs.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the chat app under Robolectric as its launcher would (README): the Application from the
 * manifest, then the launcher screen, and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartChat {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // Idling lets work posted during start-up show in the dump.
        ShadowLooper.idleMainLooper()
        println("Application: ${app.javaClass.name}")
        println("Screen: ${launcher.name}")
        print(Screen.dump(activity.window.decorView))
    }
}
