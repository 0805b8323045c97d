/*
 * Robolectric tests for RegisterActivity against a fresh local backend. fill writes the phone,
 * code and both password fields, and register taps the button and returns the error line at once.
 * Local checks are read right after the click, while server replies are polled with
 * Backend.waitUntil. One test walks the checks in the order the screen applies them without
 * reaching the server; the other requests a code, is refused with a wrong one, and registers with
 * the right one.
 */
package com.minovan.contact.ui.register

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private lateinit var server: BackendServer
    private lateinit var reg: RegisterActivity

    @Before fun setUp() {
        server = Backend.start()
        reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
    }
    @After fun tearDown() = Backend.stop(server)

    private fun fill(tel: String, code: String, pw: String, again: String) {
        mapOf(R.id.register_tel to tel, R.id.identify_code to code, R.id.register_pw to pw, R.id.register_pw_again to again)
            .forEach { (id, text) -> reg.findViewById<EditText>(id).setText(text) }
    }
    private fun error() = reg.findViewById<TextView>(R.id.err_reg).text.toString()
    private fun register(): String {
        reg.findViewById<android.view.View>(R.id.register_btn).performClick()
        // Local checks set the error text before performClick returns.
        return error()
    }

    @Test fun formChecksRunInTheirOrder() {
        fill("", "", "", "")
        assertEquals(reg.getString(R.string.ng_no_tel), register())
        // A letter in the number is refused with login_num.
        fill("1390000000a", "", "", "")
        assertEquals(reg.getString(R.string.login_num), register())
        fill("13900000009", "", "", "")
        assertEquals(reg.getString(R.string.ng_no_cer), register())
        fill("13900000009", "123456", "", "")
        assertEquals(reg.getString(R.string.ng_no_pw), register())
        fill("13900000009", "123456", "Abc12345", "Abc12346")
        assertEquals(reg.getString(R.string.ng_pw_diff), register())
        // One password is too short (seven characters), one is letters only and one is digits
        // only; each is passed as the assertion message so a failure names it.
        for (weak in listOf("Abc1234", "abcdefgh", "12345678")) {
            fill("13900000009", "123456", weak, weak)
            assertEquals(weak, reg.getString(R.string.password_rule_err), register())
        }
        fill("13900000009", "123456", "Abc12345", "Abc12345")
        // With every field valid, the unchecked agreement box is the last check.
        assertEquals(reg.getString(R.string.login_agreen), register())
        // None of the refused attempts reached the server's state.
        assertFalse(synchronized(server) { server.state().toString().contains("13900000009") })
    }

    @Test fun codeRequestThenRegistrationShowsAFailureAndClosesOnSuccess() {
        fill("13900000009", "", "", "")
        reg.findViewById<TextView>(R.id.identify_btn).performClick()
        var code: String? = null
        // The code the server sent is read from the server itself; waitUntil retries until it
        // exists.
        Backend.waitUntil { code = synchronized(server) { server.lastCode("13900000009") }; code != null }
        // Once the request has been answered, the button's countdown text ends with
        // identify_after.
        Backend.waitUntil { reg.findViewById<TextView>(R.id.identify_btn).text.endsWith(reg.getString(R.string.identify_after)) }

        reg.findViewById<CheckBox>(R.id.agreeBox).isChecked = true
        // Picks a code that cannot be the real one: 111111 if the server sent 000000, else 000000.
        fill("13900000009", if (code == "000000") "111111" else "000000", "Abc12345", "Abc12345")
        register()
        Backend.waitUntil { error() == "验证码错误" }
        // The server's refusal is shown and the screen stays open.
        assertFalse(reg.isFinishing)

        fill("13900000009", code!!, "Abc12345", "Abc12345")
        register()
        // A correct registration closes the screen, and the new user is stored with the entered
        // password.
        Backend.waitUntil { reg.isFinishing }
        synchronized(server) {
            val user = server.state().getAsJsonArray("users").map { it.asJsonObject }.single { it["mobile"].asString == "13900000009" }
            assertEquals("Abc12345", user["password"].asString)
        }
    }
}
