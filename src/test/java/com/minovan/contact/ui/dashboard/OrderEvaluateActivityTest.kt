/*
 * Robolectric tests of OrderEvaluateActivity: score radio buttons, a multi-line text, a picture
 * grid fed through Orders.addPictures or the camera, and a submit button whose effect is checked
 * in the BackendServer's orders. The first test builds the screen from the intent that
 * OrderDetailActivity started. It pauses the detail while the evaluation is sent and resumes it
 * afterwards to read the reloaded detail. The other tests open the screen directly with an order
 * id.
 */
package com.minovan.contact.ui.dashboard

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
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
class OrderEvaluateActivityTest {
    private lateinit var server: BackendServer

    @Before fun setUp() {
        server = Backend.start()
        Orders.login()
    }
    @After fun tearDown() = Backend.stop(server)

    private fun text(a: Activity, s: String) = a.findViewById<EditText>(R.id.editTextTextMultiLine1).setText(s)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    @Test fun anEvaluationWithScoreTextAndTwoPicturesIsSentAndTheDetailShowsIt() {
        val detail = Orders.open(OrderDetailActivity::class.java, "3")
        // The comment button is awaited first, because it only becomes visible once order 3's
        // detail has loaded.
        Backend.waitUntil { detail.get().findViewById<View>(R.id.comment_button).visibility == View.VISIBLE }
        click(detail.get(), R.id.comment_button)
        // Building the screen from the detail's own intent gives it the extras the detail passes.
        val a = Robolectric.buildActivity(OrderEvaluateActivity::class.java, Orders.started(detail.get())).setup().get()
        detail.pause()

        // After the two taps, only rb_seven may stay checked: the later pick wins, which is why
        // the detail later shows 7.
        click(a, R.id.rb_ten); click(a, R.id.rb_seven)
        assertFalse(a.findViewById<RadioButton>(R.id.rb_ten).isChecked)
        text(a, "很满意👍")
        click(a, R.id.determine_button)
        // Emoji in the text is refused with a toast, and no dialog opens.
        assertEquals(a.getString(R.string.please_input_noemoji), ShadowToast.getTextOfLatestToast())
        text(a, "维修及时，态度很好")
        val grid = a.findViewById<RecyclerView>(R.id.recycler1)
        // addPictures returns the selector's maxSelectNum, which is 2 for this screen, so giving
        // two pictures fills every slot.
        assertEquals(2, Orders.addPictures(a, grid, Orders.pictures(a, 2, "e")))
        assertEquals("two pictures, no add cell", 2, grid.adapter!!.itemCount)
        click(a, R.id.determine_button)
        Orders.press("确定")
        Backend.waitUntil { a.isFinishing }
        // The screen finishes with RESULT_OK once the confirmed evaluation is accepted.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)

        // Once resumed, the detail must show the score 7 with the fen suffix, the text, and both
        // evaluation pictures. The server's picEvaluate2 must hold an uploaded /file/ URL.
        detail.resume()
        val d = detail.get()
        Backend.waitUntil { d.findViewById<View>(R.id.info_comment).visibility == View.VISIBLE }
        assertEquals("7" + d.getString(R.string.fen), d.findViewById<TextView>(R.id.info_comment_fraction).text)
        assertEquals("维修及时，态度很好", d.findViewById<TextView>(R.id.comment_content).text)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(R.id.bar_4, R.id.evaluate_img1, R.id.evaluate_img2).map { d.findViewById<View>(it).visibility })
        assertTrue(Orders.order(server, "3")["picEvaluate2"].asString.contains("/file/"))
    }

    @Test fun scoreAndTextAreNeededAndTheServersRefusalIsShown() {
        val a = Orders.open(OrderEvaluateActivity::class.java, "1").get()
        text(a, "还没处理")
        click(a, R.id.determine_button)
        // With text but no score, the error appears in err1 and no request is sent.
        assertEquals("请输入反馈意见与评分", a.findViewById<TextView>(R.id.err1).text)
        click(a, R.id.rb_zero)
        // rb_zero counts as a given score, so this time the confirm dialog opens. Order 1's state
        // makes the server refuse, its message lands in err1, and the screen stays open.
        click(a, R.id.determine_button)
        Orders.press("确定")
        Backend.waitUntil { a.findViewById<TextView>(R.id.err1).text == "当前状态不可评价" }
        assertFalse(a.isFinishing)
    }

    @Test fun theCameraAddsAPictureAndATapBesideTheTextDropsItsFocus() {
        val a = Orders.open(OrderEvaluateActivity::class.java, "3").get()
        val grid = a.findViewById<RecyclerView>(R.id.recycler1)
        // freshTap clears PictureSelector's double-tap guard, so the tap on the add cell is not
        // ignored.
        Orders.freshTap()
        Orders.rows(grid).last().findViewById<View>(R.id.grid_image).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.take_photo).performClick()
        val camera = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.luck.picture.lib.PictureSelectorCameraEmptyActivity", camera.intent.component!!.className)
        // putIntentResult wraps one picture as the camera screen's result. receiveResult delivers
        // it, and selectList must then hold exactly that picture.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, com.luck.picture.lib.PictureSelector.putIntentResult(Orders.pictures(a, 1, "k")))
        assertEquals(1, a.selectList.size)

        val field = a.findViewById<EditText>(R.id.editTextTextMultiLine1)
        assertTrue(field.requestFocus())
        // A tap on the surrounding view must take the focus away from the text field.
        click(a, R.id.allViewId1)
        assertFalse(field.hasFocus())
    }
}
