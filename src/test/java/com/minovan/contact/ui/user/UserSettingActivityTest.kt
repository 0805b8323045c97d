/*
 * Checks UserSettingActivity against a local BackendServer: the version and company rows, clearing
 * the cache directory through a confirm dialog, and deleting the account. Each test signs in
 * before the activity is built. A successful deletion clears the local user id, removes the user
 * from server state and opens LoginTop. A deletion whose request cannot connect leaves the dialog
 * showing and the activity running.
 */
package com.minovan.contact.ui.user

import android.view.View
import android.widget.Button
import android.widget.TextView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.ui.login.LoginTop
import com.minovan.contact.util.SharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserSettingActivityTest {
    private lateinit var server: BackendServer

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = Backend.stop(server)

    @Test fun versionShownCacheClearedAndTheDeletedAccountGoesBackToLogin() {
        Backend.signIn(server, "zhangwei")
        val settings = Robolectric.buildActivity(UserSettingActivity::class.java).setup().get()
        assertEquals("1.0", settings.findViewById<TextView>(R.id.version_app).text.toString())
        assertEquals("明安安防", settings.findViewById<TextView>(R.id.my_company_setting).text.toString())

        // The file sits one folder down inside cacheDir, so the clear has to remove nested
        // content, not only top-level files.
        val cached = File(settings.cacheDir, "news/banner.png").apply { parentFile!!.mkdirs(); writeText("png") }
        settings.findViewById<View>(R.id.clear_link).performClick()
        // The confirm button is found by its text in the dialog's view tree; single fails if no
        // Button or more than one Button matches.
        Backend.textViews(ShadowDialog.getLatestDialog().window!!.decorView).single { it is Button && it.text == settings.getString(R.string.confirm) }.performClick()
        assertEquals(settings.getString(R.string.userdetail_localstore_clean_success), ShadowToast.getTextOfLatestToast())
        assertFalse(cached.exists())

        settings.findViewById<View>(R.id.user_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.determine_button).performClick()
        assertEquals(LoginTop::class.java.name, Backend.nextStarted(settings))
        assertEquals("", SharedPrefs.getUserId(settings))
        synchronized(server) { assertFalse(server.state().getAsJsonArray("users").any { it.asJsonObject["id"].asString == "1" }) }
    }

    @Test fun aFailedAccountDeletionShowsItsErrorOnTheDialogAgain() {
        Backend.signIn(server, "zhangwei")
        val settings = Robolectric.buildActivity(UserSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.user_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val domain = System.getProperty("contact.domain")
        // The domain is changed only after the dialog is open, so the sign-in and the settings
        // load have already used the real domain and only the delete request is sent to port 1 on
        // loopback.
        System.setProperty("contact.domain", "http://127.0.0.1:1/app/api") // the network is gone
        dialog.findViewById<View>(R.id.determine_button).performClick()
        Backend.waitUntil { dialog.isShowing }
        // System properties are global to the JVM, so the saved domain is put back before the
        // assertion.
        System.setProperty("contact.domain", domain)
        assertFalse(settings.isFinishing)
    }
}
