/*
 * Drives the WeChat sign-in and binding screens under Robolectric against a local backend server
 * that is started fresh for each test. setUp starts the server and points the contact.wechat
 * system property at its port. tearDown stops it. Each test builds LoginTop or UserEditorActivity
 * and follows the intent it starts into WXEntryActivity. It then feeds that entry a SendAuth.Resp
 * carrying a code the server issued for a chosen openid. Finally it checks the next activity,
 * SharedPrefs and the server's JSON state, which it reads only while holding the server's monitor.
 */
package com.minovan.contact.wxapi

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.ui.login.LoginTop
import com.minovan.contact.ui.login.PhoneBindActivity
import com.minovan.contact.ui.user.UserEditorActivity
import com.minovan.contact.util.SharedPrefs
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** WeChat from LoginTop and the profile: WXEntryActivity (the SDK: WXAPIFactory's IWXAPI), the sign-in stand-in, PhoneBindActivity. */
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    /**
     * Replaced by setUp before every test. Tests read its port, the codes it issued and its JSON
     * state.
     */
    private lateinit var server: BackendServer

    @Before fun setUp() {
        server = Backend.start()
        System.setProperty("contact.wechat", "http://127.0.0.1:" + server.port())
    }
    /**
     * JUnit runs this after every test, whether it passed or failed, so the next setUp gets a new
     * server.
     */
    @After fun tearDown() = Backend.stop(server)

    /** The IWXAPI counts WeChat installed once the package is there (the app skips the signature check). */
    private fun installWechat() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

    /** LoginTop's WeChat link, and the entry it starts. */
    private fun entryFromLogin(): Pair<LoginTop, WXEntryActivity> {
        // setup() takes LoginTop through create, start and resume, so its views can be clicked.
        val login = Robolectric.buildActivity(LoginTop::class.java).setup().get()
        login.findViewById<View>(R.id.login_wechat).performClick()
        // The entry is built from the very intent LoginTop started, so it sees the same extras.
        // nextStartedActivity also takes that intent off the shadow's queue.
        return login to Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    /** WeChat hands back the user's consent as the SDK delivers it to the entry: a SendAuth.Resp with a code. */
    private fun consent(entry: WXEntryActivity, openid: String) = entry.onResp(SendAuth.Resp().apply { code = server.wechatCode(openid) })

    /**
     * Picks the one user in the server's users array with this id. single throws on zero or
     * several matches, so a missing or duplicated user fails the test. The fromTheProfile test
     * expects the value to be empty after unbinding.
     */
    private fun wxOpenid(id: String) = synchronized(server) { server.state().getAsJsonArray("users").map { it.asJsonObject }.single { it["id"].asString == id }["wxOpenid"].asString }

    /**
     * WeChat is not installed here, so the entry shows its not-installed view, stores the message
     * in SharedPrefs, and finishes along with LoginTop. A new LoginTop then shows that message in
     * err_login, and the stored message reads empty afterwards, so it is shown only once.
     */
    @Test fun withoutWechatTheEntryShowsItsMessageAndCloses() {
        val (login, entry) = entryFromLogin()
        assertEquals(View.VISIBLE, entry.findViewById<View>(R.id.wechat_notinstall).visibility)
        assertEquals(entry.getString(R.string.weixin_notinstall), SharedPrefs.getWeixinErroMsg(entry))
        assertTrue(entry.isFinishing && login.isFinishing)
        val next = Robolectric.buildActivity(LoginTop::class.java).setup().get()
        assertEquals(entry.getString(R.string.weixin_notinstall), next.findViewById<TextView>(R.id.err_login).text.toString())
        assertEquals("", SharedPrefs.getWeixinErroMsg(next))
    }

    /**
     * The server already ties this openid to user 2. The entry therefore goes straight to
     * MainActivity, and the token saved in SharedPrefs must map to user 2 in the server's
     * sessions.
     */
    @Test fun aBoundWechatAccountLogsInToMainActivity() {
        installWechat()
        val (login, entry) = entryFromLogin()
        consent(entry, "wx-openid-lina")
        assertEquals(MainActivity::class.java.name, Backend.nextStarted(entry))
        assertEquals("2", SharedPrefs.getUserId(entry))
        synchronized(server) { assertEquals("2", server.state().getAsJsonObject("sessions")[SharedPrefs.getToken(entry)].asString) }
        // Polled rather than asserted at once. Both activities must finish, but not necessarily by
        // the time MainActivity has been started.
        Backend.waitUntil { entry.isFinishing && login.isFinishing }
    }

    /**
     * An openid with no user leads to PhoneBindActivity, which gets the openid and a default nick
     * as extras. Binding a phone with the server's SMS code creates user 4 carrying that openid.
     */
    @Test fun anUnboundAccountBindsAPhoneThenOpensMainActivity() {
        installWechat()
        val (_, entry) = entryFromLogin()
        consent(entry, "wx-openid-new")
        var bindIntent: Intent? = null
        // The bind intent is started only after the server answers, so the test polls for it. The
        // lambda keeps it for the assertions below.
        Backend.waitUntil { bindIntent = shadowOf(entry).nextStartedActivity; bindIntent != null }
        assertEquals(PhoneBindActivity::class.java.name, bindIntent!!.component!!.className)
        assertEquals("wx-openid-new", bindIntent!!.getStringExtra("openId"))
        assertEquals("微信用户", bindIntent!!.getStringExtra("nick"))

        val bind = Robolectric.buildActivity(PhoneBindActivity::class.java, bindIntent).setup().get()
        bind.findViewById<EditText>(R.id.my_phone).setText("13800000004")
        bind.findViewById<View>(R.id.identify_send).performClick()
        var code: String? = null
        // lastCode is the code the server recorded for this phone. Polling waits until the send
        // request has reached the server.
        Backend.waitUntil { code = synchronized(server) { server.lastCode("13800000004") }; code != null }
        // Also waits until the send button's text ends with identify_after, so the screen has
        // handled the send before the code is typed.
        Backend.waitUntil { bind.findViewById<TextView>(R.id.identify_send).text.endsWith(bind.getString(R.string.identify_after)) }
        bind.findViewById<EditText>(R.id.login_verification_tv).setText(code)
        bind.findViewById<View>(R.id.bind_btn).performClick()
        assertEquals(MainActivity::class.java.name, Backend.nextStarted(bind))
        // User 4 is the account the bind created, and the server now stores the openid on it.
        assertEquals("4", SharedPrefs.getUserId(bind))
        assertEquals("wx-openid-new", wxOpenid("4"))
        Backend.waitUntil { bind.isFinishing }
    }

    /**
     * Signs in as user 1 through Backend, opens the profile editor and taps the WeChat row once
     * the name has loaded. The row starts WXEntryActivity for a result, with action bundle. After
     * consent, the editor shows the bind-success toast and the bound label, and the server stores
     * the openid on user 1. A second tap opens a dialog, and confirming it unbinds and clears the
     * openid.
     */
    @Test fun fromTheProfileBundleBindsWechatAndTheRowUnbindsIt() {
        installWechat()
        Backend.signIn(server, "zhangwei")
        val editor = Robolectric.buildActivity(UserEditorActivity::class.java).setup().get()
        val row = editor.findViewById<TextView>(R.id.my_wechat)
        Backend.waitUntil { editor.findViewById<TextView>(R.id.sys_name).text.toString() == "zhangwei" }
        row.performClick()
        val bundle = shadowOf(editor).nextStartedActivityForResult.intent
        assertEquals("bundle", bundle.getStringExtra("action"))
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, bundle).setup().get()
        consent(entry, "wx-openid-new")
        Backend.waitUntil { entry.isFinishing }
        // The editor gets RESULT_CANCELED with no data, yet the assertions below still expect
        // success, so the editor's outcome here does not come from the result code.
        shadowOf(editor).receiveResult(bundle, Activity.RESULT_CANCELED, null)
        assertEquals(editor.getString(R.string.userdetail_wechat_bind_success), ShadowToast.getTextOfLatestToast())
        Backend.waitUntil { row.text.toString() == editor.getString(R.string.bound) }
        assertEquals("wx-openid-new", wxOpenid("1"))

        row.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.determine_button).performClick()
        Backend.waitUntil { row.text.toString() == editor.getString(R.string.unbound) }
        assertEquals("", wxOpenid("1"))
    }

    /**
     * A Resp without a code counts as refused: the entry toasts the failure, starts LoginTop and
     * finishes. PhoneBindActivity then checks its input before sending anything. Both fields empty
     * gives bind_empty, a phone containing a letter gives login_num, and tapping send with no
     * phone gives ng_no_tel.
     */
    @Test fun aRefusedConsentGoesBackToLoginAndABadPhoneOrEmptyCodeIsNotSent() {
        installWechat()
        val (_, entry) = entryFromLogin()
        entry.onResp(SendAuth.Resp())
        assertEquals("获取微信授权失败", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginTop::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        assertTrue(entry.isFinishing)

        val bind = Robolectric.buildActivity(PhoneBindActivity::class.java).setup().get()
        val error = bind.findViewById<TextView>(R.id.err_login)
        bind.findViewById<View>(R.id.bind_btn).performClick()
        assertEquals(bind.getString(R.string.bind_empty), error.text.toString())
        bind.findViewById<EditText>(R.id.my_phone).setText("1380000000x")
        bind.findViewById<EditText>(R.id.login_verification_tv).setText("123456")
        bind.findViewById<View>(R.id.bind_btn).performClick()
        assertEquals(bind.getString(R.string.login_num), error.text.toString())
        bind.findViewById<EditText>(R.id.my_phone).setText("")
        bind.findViewById<View>(R.id.identify_send).performClick()
        assertEquals(bind.getString(R.string.ng_no_tel), error.text.toString())
    }
}
