/*
 * Tests FeedbackActivity against the BackendServer after Backend.signIn. The contact link opens
 * WebShowActivity with type CONTACT. Blank lines and emoji are refused with a toast, and text of
 * only spaces gets an error in title_feed. Accepted text is looked up in the server's "feedback"
 * array by its remark. A dialog then stays over the screen until its single button finishes it.
 */
package com.minovan.contact.ui.feedback

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.ui.web.WebShowActivity
import com.minovan.contact.ui.web.WebType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    private lateinit var server: BackendServer

    @Before fun setUp() {
        server = Backend.start()
        Backend.signIn(server, "zhangwei")
    }
    @After fun tearDown() = Backend.stop(server)

    /**
     * The remark must match the text exactly, so the check shows what the screen changed before
     * sending.
     */
    private fun feedbackOf(remark: String) = synchronized(server) { server.state().getAsJsonArray("feedback").any { it.asJsonObject["remark"].asString == remark } }

    @Test fun emptyOrEmojiTextIsRefusedSentTextLandsAndTheDialogClosesTheScreen() {
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val text = screen.findViewById<EditText>(R.id.editTextTextMultiLine)
        val send = screen.findViewById<View>(R.id.send_feedback)
        screen.findViewById<View>(R.id.webAddress).performClick()
        val contact = shadowOf(screen).nextStartedActivity
        assertEquals(WebShowActivity::class.java.name to WebType.CONTACT.name, contact.component!!.className to contact.getStringExtra("type"))
        // Two newlines are refused as please_input, and text with an emoji as
        // please_input_noemoji, both by toast.
        for ((input, refusal) in listOf("\n\n" to R.string.please_input, "很好😀" to R.string.please_input_noemoji)) {
            text.setText(input)
            send.performClick()
            assertEquals(screen.getString(refusal), ShadowToast.getTextOfLatestToast())
        }
        text.setText("   ")
        send.performClick()
        // Spaces alone pass the toast checks, and the error is then awaited in title_feed.
        Backend.waitUntil { screen.findViewById<TextView>(R.id.title_feed).text.toString() == "请输入反馈内容" }

        text.setText("开关很好用\n希望加夜间模式")
        send.performClick()
        Backend.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The newline is removed before sending, so the two lines arrive joined.
        assertTrue(feedbackOf("开关很好用希望加夜间模式"))
        // While the dialog shows, the screen stays open. Its only button finishes the screen.
        assertFalse(screen.isFinishing)
        val dialog = ShadowDialog.getLatestDialog()
        Backend.textViews(dialog.window!!.decorView).filterIsInstance<Button>().single().performClick()
        assertTrue(screen.isFinishing)
    }

    @Test fun bracketedTextLandsAsText() {
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.editTextTextMultiLine).setText("[夜间模式]")
        screen.findViewById<View>(R.id.send_feedback).performClick()
        // Square brackets are kept as typed: the remark equals "[夜间模式]".
        Backend.waitUntil { feedbackOf("[夜间模式]") }
    }
}
