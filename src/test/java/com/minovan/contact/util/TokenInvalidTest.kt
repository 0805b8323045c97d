/*
 * Seeds a stored token, user id and password, starts MainActivity against the local backend, and
 * checks what a rejected token does. A CommonDialog with the invalid-token message appears, and
 * all three stored values read back as empty strings. The dialog's button then opens the login
 * screen.
 */
package com.minovan.contact.util

import android.widget.Button
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.ui.login.LoginTop
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TokenInvalidTest {
    private lateinit var server: BackendServer

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = Backend.stop(server)

    @Test fun code401ShowsTheDialogClearsTheSessionAndReturnsToLogin() {
        SharedPrefs.setToken(RuntimeEnvironment.getApplication(), "token-gone")
        SharedPrefs.setUserId(RuntimeEnvironment.getApplication(), "1")
        SharedPrefs.setUserPassword(RuntimeEnvironment.getApplication(), "Aa123456")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get() // asks /notification/unreadCount on start
        // The dialog comes from a reply, so the test polls until the latest dialog is a
        // CommonDialog instead of asserting at once.
        Backend.waitUntil { ShadowDialog.getLatestDialog() is CommonDialog }
        val dialog = ShadowDialog.getLatestDialog()
        val views = Backend.textViews(dialog.window!!.decorView)
        assertTrue(dialog.isShowing)
        assertTrue(views.any { it.text == main.getString(R.string.invlaid_token_message) })
        assertEquals("", SharedPrefs.getToken(main))
        assertEquals("", SharedPrefs.getUserId(main))
        assertEquals("", SharedPrefs.getUserPassword(main))

        // single fails the test unless exactly one button carries the button text, so a duplicated
        // or missing button is caught.
        views.filterIsInstance<Button>().single { it.text == main.getString(R.string.invlaid_token_button) }.performClick()
        assertEquals(LoginTop::class.java.name, Backend.nextStarted(main))
    }
}
