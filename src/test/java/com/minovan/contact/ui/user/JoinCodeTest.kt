/*
 * Robolectric tests for QRCodeActivity and ScanResultActivity against a fresh local backend.
 * decode reads the shown code back with ZXing and parses its text as JSON, so the tests check what
 * the code holds rather than how it looks. scanned opens the result screen with a code string as
 * its "result" extra, and sheetText reads the tip of the latest dialog. One test has a site
 * owner's code scanned by another user and checks the join request stored on the server. The other
 * covers a user without a site, an unreadable code and a code that names the scanning user.
 */
package com.minovan.contact.ui.user

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import backend.BackendServer
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.util.SharedPrefs
import org.json.JSONObject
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

/** The join code (QRCodeActivity) and the scanned code's screen (ScanResultActivity); nothing in the app starts them. */
@RunWith(RobolectricTestRunner::class)
class JoinCodeTest {
    private lateinit var server: BackendServer

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = Backend.stop(server)

    private fun decode(view: ImageView): JSONObject {
        val bmp = (view.drawable as BitmapDrawable).bitmap
        // Copies all pixels row by row into an ARGB array, the form RGBLuminanceSource reads.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // QRCodeReader throws when it finds no code, which fails the test.
        return JSONObject(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text)
    }
    private fun scanned(code: String) = Robolectric.buildActivity(ScanResultActivity::class.java, Intent().putExtra("result", code)).setup().get()
    private fun sheetText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_scan_result_im_tip_tv).text.toString()

    @Test fun aSiteOwnersJoinCodeScannedByAnotherUserAppliesToJoin() {
        Backend.signIn(server, "zhangwei")
        // The code is shown only for a user with a site, so the flag is set first.
        SharedPrefs.setHasSite(RuntimeEnvironment.getApplication(), "1")
        val qr = Robolectric.buildActivity(QRCodeActivity::class.java).setup().get()
        val code = decode(qr.findViewById(R.id.image_qrcode))
        // The code carries the owner's userId, name and company.
        assertEquals(listOf("1", "张伟", "明安安防"), listOf("userId", "name", "company").map { code.getString(it) })

        // The scan is made as another user, whose id is 3 in the stored request.
        Backend.signIn(server, "wangfang")
        val screen = scanned(code.toString())
        assertEquals("张伟", screen.findViewById<TextView>(R.id.scan_result_name).text.toString())
        assertEquals("明安安防", screen.findViewById<TextView>(R.id.scan_result_company).text.toString())
        screen.findViewById<View>(R.id.scan_result_apply).performClick()
        // The result sheet appears after the server answers the request.
        Backend.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(screen.getString(R.string.scan_result_applied), sheetText())
        synchronized(server) {
            val join = server.state().getAsJsonArray("joins").single().asJsonObject
            // The stored request joins user 3 to user 1.
            assertEquals("3" to "1", join["applyUserId"].asString to join["providerUserId"].asString)
        }
        // Closing the sheet closes the screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_scan_result_button_cancel).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test fun noCodeWithoutASiteAndAnUnreadableOrRefusedCodeShowsWhy() {
        Backend.signIn(server, "wangfang")
        val qr = Robolectric.buildActivity(QRCodeActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, qr.findViewById<View>(R.id.image_qrcode_tv).visibility)
        // Without a site the tip is shown and the code image is hidden.
        assertEquals(View.INVISIBLE, qr.findViewById<View>(R.id.image_qrcode).visibility)

        val unreadable = scanned("扫描异常")
        // A string that is not a code's JSON gives the invalid sheet and no apply button.
        assertEquals(unreadable.getString(R.string.scan_result_invalid), sheetText())
        assertEquals(View.GONE, unreadable.findViewById<View>(R.id.scan_result_apply).visibility)

        // A code carrying the scanning user's own id, 3.
        val own = scanned("{\"userId\":\"3\",\"name\":\"王芳\"}")
        own.findViewById<View>(R.id.scan_result_apply).performClick()
        // The server's refusal text is shown, and no request is stored.
        Backend.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && sheetText() == "不能申请加入自己" }
        synchronized(server) { assertEquals(0, server.state().getAsJsonArray("joins").size()) }
    }
}
