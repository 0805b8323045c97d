/*
 * Checks where the splash screen routes and which dialogs the start flow raises. It uses a local
 * backend whose JSON state the tests edit under the server's lock before the screens ask for it.
 * One test walks the first launch, the second launch and a signed-in launch in order. Another
 * makes the backend report a newer app version, and a third follows the privacy dialog through
 * agreeing, a repeat launch and a newer text.
 */
package com.minovan.contact.ui.splash

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.ui.login.LoginTop
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.widget.OverLayWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = Backend.stop(server)

    private fun splash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper's clock by three seconds, so work the splash posts with a delay
        // up to then runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return splash
    }

    @Test fun routesToGuideOnceThenLoginOrMainByStoredUser() {
        // The three launches share stored state, so their order matters. The first goes to the
        // guide and the second to login. Only after a user id is stored does a launch reach
        // MainActivity.
        assertEquals(GuideActivity::class.java.name, Backend.nextStarted(splash()))
        assertEquals(LoginTop::class.java.name, Backend.nextStarted(splash()))
        SharedPrefs.setUserId(app, "1")
        assertEquals(MainActivity::class.java.name, Backend.nextStarted(splash()))
    }

    @Test fun newerVersionShowsTheForcedUpdateDialogAndStays() {
        // The newest version is changed before the splash is built, so the splash's version
        // request sees it.
        synchronized(server) { server.state().getAsJsonObject("versions").getAsJsonObject("0").addProperty("newestVersion", "1.1") }
        val splash = splash()
        Backend.waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(Backend.textViews(dialog.window!!.decorView).any { it.text == app.getString(R.string.version_new_title) })
        assertFalse(shadowOf(dialog).isCancelable)
        // Waiting and idling again gives any delayed navigation a chance to run.
        // nextStartedActivity staying null shows that the non-cancelable dialog keeps the splash
        // in place.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test fun privacyDialogShowsWhileTheServerTextIsNewerThanTheAgreedOne() {
        val first = Robolectric.buildActivity(GuideActivity::class.java).setup()
        var overlay: OverLayWindow? = null
        Backend.waitUntil { overlay = first.get().supportFragmentManager.findFragmentByTag("2") as OverLayWindow?; overlay != null }
        synchronized(server) { // the system recreates the dialog with its text, buttons and callback
            first.recreate()
            overlay = first.get().supportFragmentManager.findFragmentByTag("2") as OverLayWindow
            assertEquals(app.getString(R.string.privacy), overlay!!.dialog!!.findViewById<TextView>(R.id.agreement_title).text.toString())
            overlay!!.dialog!!.findViewById<android.view.View>(R.id.button_agree).performClick()
        }
        // Agreeing stores the createDate of the server's privacy text as the displayed version,
        // and later launches compare against that value.
        assertEquals("2024-06-01 00:00:00", SharedPrefs.getDisplayedPrivateVersion(app))

        val controller = Robolectric.buildActivity(GuideActivity::class.java).setup()
        val again = controller.get()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // The stored version equals the server's, so a new guide screen shows no fragment tagged
        // "2", even after a second of waiting.
        assertNull(again.supportFragmentManager.findFragmentByTag("2"))

        // a newer text: a screen that restarts and leaves before the reply is left alone, one in front shows it
        synchronized(server) { server.state().getAsJsonObject("privacy").getAsJsonObject("0").addProperty("createDate", "2025-01-01 00:00:00") }
        controller.pause().stop()
        Backend.heldReply(server) { controller.restart().start().resume().pause().stop() }
        shadowOf(Looper.getMainLooper()).idle()
        // The screen restarted and stopped again before the reply was handled, so the newer text
        // must not raise the dialog on the stopped screen. Resuming it afterwards must raise it.
        assertNull(again.supportFragmentManager.findFragmentByTag("2"))
        controller.restart().start().resume()
        Backend.waitUntil { again.supportFragmentManager.findFragmentByTag("2") != null }
    }
}
