/*
 * Drives the whole app from SplashActivity without assertions, following each started activity and
 * printing a description whenever what is on screen changes.
 */
package com.minovan.contact

import android.app.Activity
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.minovan.contact.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start command (README): starts the backend stand-in, launches SplashActivity under
 * Robolectric and prints each screen it reaches (activity, visible texts, an open dialog) until
 * the app rests. Not a test: surefire's default includes don't match its name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        val server = BackendServer.start(0)
        // Both addresses point at the port that BackendServer.start(0) ended up using, as
        // server.port() reports it.
        System.setProperty("contact.domain", server.url())
        System.setProperty("contact.helpdesk", "http://127.0.0.1:${server.port()}")
        println("backend stand-in: " + server.url())
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var shown = ""
        var quiet = 0
        // quiet counts passes in a row whose description did not change. Thirty such passes, each
        // moving the looper's clock 200 ms and sleeping 100 ms of real time, end the run: that is
        // about 6 s of looper time and at least 3 s of wall time.
        while (quiet < 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // The sleep gives background threads real time to answer, because idleFor moves only
            // the looper's clock.
            Thread.sleep(100)
            // The started intent is taken out of the shadow, so each one is followed once. The new
            // activity is built with that very intent, extras included. Only the current
            // activity's starts are watched.
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, next).setup().get()
            }
            val screen = describe(activity)
            if (screen != shown) {
                println(screen)
                shown = screen
                quiet = 0
            } else {
                quiet++
            }
        }
        println("the app rests at " + activity.javaClass.simpleName)
        server.stop()
    }

    /**
     * Only shown TextViews with non-blank text are kept, joined with " | ".
     */
    private fun texts(view: View) = Backend.textViews(view).filter { it.isShown && it.text.isNotBlank() }.joinToString(" | ") { it.text }

    private fun describe(activity: Activity): String {
        // Only the latest dialog is described, and only while it is showing.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val dialogTexts = if (dialog != null) "\n  dialog: " + texts(dialog.window!!.decorView) else ""
        return "screen " + activity.javaClass.simpleName + "\n  texts: " + texts(activity.window.decorView) + dialogTexts
    }
}
