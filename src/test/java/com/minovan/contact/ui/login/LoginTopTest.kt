/*
 * Drives the login screen against a backend started for each test, covering password login,
 * SMS-code login and the register and WeChat links. Helpers type into and click views of the one
 * LoginTop built in setUp. errorShown waits until the error view holds a given message, since
 * replies arrive asynchronously. A successful login is judged by the next started activity and by
 * the user id, name and token stored in SharedPrefs.
 */
package com.minovan.contact.ui.login

import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.ui.register.RegisterActivity
import com.minovan.contact.util.SharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTopTest {
    private lateinit var server: BackendServer
    private lateinit var login: LoginTop

    @Before fun setUp() {
        server = Backend.start()
        login = Robolectric.buildActivity(LoginTop::class.java).setup().get()
    }
    @After fun tearDown() = Backend.stop(server)

    private fun type(id: Int, text: String) = login.findViewById<EditText>(id).setText(text)
    private fun click(id: Int) = login.findViewById<android.view.View>(id).performClick()
    /**
     * Polls through Backend.waitUntil, because the error text is set only after the server
     * replies.
     */
    private fun errorShown(text: String) = Backend.waitUntil { login.findViewById<TextView>(R.id.err_login).text.toString() == text }

    @Test fun passwordLoginShowsTheServersMessageThenStoresTheSession() {
        type(R.id.login_user, "zhangwei")
        type(R.id.login_password, "wrong-1")
        click(R.id.login_btn)
        errorShown("密码错误")
        // A failed login stores nothing, so the user id stays empty.
        assertEquals("", SharedPrefs.getUserId(login))

        type(R.id.login_password, "Aa123456")
        click(R.id.login_btn)
        assertEquals(MainActivity::class.java.name, Backend.nextStarted(login))
        assertEquals("1", SharedPrefs.getUserId(login))
        assertEquals("张伟", SharedPrefs.getDisplayName(login))
        // The stored token must be a key of the server's sessions map, mapped to user id 1; it is
        // read under the server lock.
        synchronized(server) { assertEquals("1", server.state().getAsJsonObject("sessions")[SharedPrefs.getToken(login)].asString) }
    }

    @Test fun smsLoginSendsACodeAndLogsInWithIt() {
        click(R.id.login_mode_code)
        type(R.id.login_user, "1380000000x")
        click(R.id.identify_send)
        // An invalid number fails the local check, so the error shows at once with no wait.
        assertEquals(login.getString(R.string.login_num), login.findViewById<TextView>(R.id.err_login).text.toString())

        type(R.id.login_user, "13800000002")
        click(R.id.identify_send)
        var code: String? = null
        // The code is read from the server's record for that number, polled until one has been
        // issued.
        Backend.waitUntil { code = synchronized(server) { server.lastCode("13800000002") }; code != null }
        // The send button's text then ends with the identify_after string.
        Backend.waitUntil { login.findViewById<TextView>(R.id.identify_send).text.endsWith(login.getString(R.string.identify_after)) }

        // Picks a value that is certain to differ from the real code.
        type(R.id.login_verification_tv, if (code == "000000") "111111" else "000000")
        click(R.id.login_btn)
        errorShown("验证码错误")
        type(R.id.login_verification_tv, code!!)
        click(R.id.login_btn)
        assertEquals(MainActivity::class.java.name, Backend.nextStarted(login))
        assertEquals("2", SharedPrefs.getUserId(login))
    }

    @Test fun registerAndWechatLinksOpenTheirScreens() {
        click(R.id.login_register)
        assertEquals(RegisterActivity::class.java.name, Backend.nextStarted(login))
        click(R.id.login_wechat)
        val wechat = shadowOf(login).nextStartedActivity
        assertEquals("com.minovan.contact.wxapi.WXEntryActivity", wechat.component!!.className)
        assertEquals("regOrLogin", wechat.getStringExtra("action"))
        // The WeChat link started exactly one activity; nothing else is left queued after it.
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
