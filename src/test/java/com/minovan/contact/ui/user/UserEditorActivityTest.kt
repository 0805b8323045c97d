/*
 * Drives UserEditorActivity under Robolectric against a local BackendServer and checks both the
 * screen and the user record stored on the server after each edit. setUp signs in before building
 * the activity and waits until the header shows the account, so every test starts with a loaded
 * profile. The sheet helper opens a dialog, fills it, submits it and returns its error view. The
 * user helper reads server state under the server's lock. Edits that go through the server are
 * awaited, while refusals made on the sheet itself are read at once.
 */
package com.minovan.contact.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.ui.login.LoginTop
import com.minovan.contact.util.SharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Edit profile: name and password through DialogFactory, a new avatar from the album, log out. */
@RunWith(RobolectricTestRunner::class)
class UserEditorActivityTest {
    private lateinit var server: BackendServer
    private lateinit var editor: UserEditorActivity

    /**
     * Signing in must happen before the activity is built, because setup() runs it through create
     * and resume in one call; the wait then holds the tests until the header is filled.
     */
    @Before fun setUp() {
        server = Backend.start()
        Backend.signIn(server, "zhangwei")
        editor = Robolectric.buildActivity(UserEditorActivity::class.java).setup().get()
        Backend.waitUntil { text(R.id.sys_name) == "zhangwei" }
    }
    @After fun tearDown() = Backend.stop(server)

    private fun text(id: Int) = editor.findViewById<TextView>(id).text.toString()
    /**
     * Server state is read under the server's lock, as everywhere the tests touch server.state().
     * single throws unless exactly one user has id "1", so a missing or duplicated record fails
     * here.
     */
    private fun user() = synchronized(server) { server.state().getAsJsonArray("users").map { it.asJsonObject }.single { it["id"].asString == "1" } }
    /**
     * Assumes the latest dialog is the one this click opened. The returned err_str view lets a
     * caller read a local refusal at once, or wait for one from the server.
     */
    private fun sheet(open: Int, fields: Map<Int, String>): TextView {
        editor.findViewById<View>(open).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fields.forEach { (id, value) -> dialog.findViewById<EditText>(id).setText(value) }
        dialog.findViewById<View>(R.id.identify_submit).performClick()
        return dialog.findViewById(R.id.err_str)
    }

    @Test fun nameAndPasswordChangeAvatarUploadsAndLogoutReturnsToLogin() {
        // The phone number is expected masked, keeping its first three and last two digits, and
        // the WeChat row shows the unbound text.
        assertEquals(listOf("张伟", "138******01", editor.getString(R.string.unbound)), listOf(text(R.id.my_name), text(R.id.phone_number), text(R.id.my_wechat)))
        sheet(R.id.my_name, mapOf(R.id.user_name to "张伟强"))
        Backend.waitUntil { text(R.id.my_name) == "张伟强" }
        assertEquals("张伟强", user()["displayName"].asString)

        // The new password is awaited on the server record, not on screen, and only then is the
        // success toast checked.
        sheet(R.id.password, mapOf(R.id.old_password to "Aa123456", R.id.new_password to "Bb654321", R.id.checked_password to "Bb654321"))
        Backend.waitUntil { user()["password"].asString == "Bb654321" }
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == editor.getString(R.string.userdetail_config_success) }

        // External storage and the read permission are set up before the avatar click, so the
        // album choice can go on to start the pick intent.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        editor.findViewById<View>(R.id.circle_image_detail).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.take_album).performClick()
        val pick = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        val crop = shadowOf(editor).nextStartedActivity
        assertEquals("com.android.camera.action.CROP", crop.action)
        // No crop app runs under Robolectric, so the test writes four bytes to the output file
        // named by the crop intent before delivering RESULT_OK.
        val out = File(crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        out.parentFile!!.mkdirs()
        out.writeBytes(byteArrayOf(1, 2, 3, 4))
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, null)
        // The avatar address saved locally must contain /file/u and must equal the avatar the
        // server stored for the user.
        Backend.waitUntil { SharedPrefs.getHead(editor)!!.contains("/file/u") }
        assertEquals(SharedPrefs.getHead(editor), user()["avatar"].asString)

        // Logging out starts LoginTop, leaves the stored user id empty and removes the account's
        // session token from the server.
        editor.findViewById<View>(R.id.logout).performClick()
        assertEquals(LoginTop::class.java.name, Backend.nextStarted(editor))
        assertEquals("", SharedPrefs.getUserId(editor))
        synchronized(server) { assertFalse(server.state().getAsJsonObject("sessions").has("token-zhangwei")) }
    }

    @Test fun theSheetsChecksComeInOrderAndTheServersRefusalIsShown() {
        // Each name breaks one rule: it is empty, 21 characters long, or contains an emoji. Each
        // refusal is already on the sheet when it is read, with no wait.
        for ((name, refusal) in listOf("" to R.string.ng_no_name, "张".repeat(21) to R.string.ng_tomuch_name, "张伟😀" to R.string.please_input_noemoji)) {
            assertEquals(editor.getString(refusal), sheet(R.id.my_name, mapOf(R.id.user_name to name)).text.toString())
        }
        // The three password cases are a missing old password, a confirmation that differs in its
        // last digit, and a new password made only of lowercase letters; each gives its own
        // refusal.
        for ((pw, refusal) in listOf(listOf("", "Bb654321", "Bb654321") to R.string.ng_no_pw, listOf("Aa123456", "Bb654321", "Bb654322") to R.string.ng_pw_diff,
                                     listOf("Aa123456", "bbbbbbbb", "bbbbbbbb") to R.string.password_rule_err)) {
            assertEquals(editor.getString(refusal), sheet(R.id.password, mapOf(R.id.old_password to pw[0], R.id.new_password to pw[1], R.id.checked_password to pw[2])).text.toString())
        }
        // A wrong old password passes the local checks. The server's message then appears on the
        // sheet, which stays open, and the stored password is left as it was.
        val error = sheet(R.id.password, mapOf(R.id.old_password to "Wrong111", R.id.new_password to "Bb654321", R.id.checked_password to "Bb654321"))
        Backend.waitUntil { error.text.toString() == "原密码错误" }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Aa123456", user()["password"].asString)
    }
}
