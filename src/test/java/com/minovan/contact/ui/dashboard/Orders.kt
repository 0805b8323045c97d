package com.minovan.contact.ui.dashboard

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.google.gson.JsonObject
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.util.SharedPrefs
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Helpers of the order screens' tests: the session, dialogs, the picture grid and PictureSelector's results. */
object Orders {
    /** A seeded user's session (zhangwei by default); pictures may be read and taken. */
    fun login(id: String = "1", token: String = "token-zhangwei") {
        val app = RuntimeEnvironment.getApplication()
        SharedPrefs.setToken(app, token)
        SharedPrefs.setUserId(app, id)
        // With the permissions granted and a camera present, the picture sheet starts the album or
        // camera directly instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    /** The screen started as its callers start it, with an order id if given. */
    fun <T : Activity> open(cls: Class<T>, orderId: String? = null, extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply { orderId?.let { putExtra("orderId", it) }; extras() }).setup()

    fun order(server: BackendServer, id: String): JsonObject = synchronized(server) {
        // single fails if the id is missing or appears twice.
        server.state().getAsJsonArray("orders").map { it.asJsonObject }.single { it["orderId"].asString == id }
    }

    /** Picks the item with the text in the open list dialog (the site, type and reason pickers). */
    fun pick(text: String) {
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // An absent text fails here by name, rather than clicking index -1.
        dialog.clickOnItem(dialog.items.map { it.toString() }.indexOf(text).also { check(it >= 0) { "$text not offered" } })
    }

    /** Waits for a shown dialog with a button of that text and clicks it. */
    fun press(text: String) {
        var button: Button? = null
        Backend.waitUntil {
            val d: Dialog? = ShadowDialog.getLatestDialog()
            // The latest dialog may already be dismissed, so only a showing one is searched.
            button = d?.takeIf { it.isShowing }?.let { Backend.textViews(it.window!!.decorView) }?.filterIsInstance<Button>()?.firstOrNull { it.text == text }
            button != null
        }
        button!!.performClick()
    }

    fun text(d: Dialog) = Backend.textViews(d.window!!.decorView).joinToString("|") { it.text }

    /** Lays the list out so that its rows exist. */
    fun rows(rv: RecyclerView): List<View> {
        // Robolectric lays nothing out by itself, and without measure and layout childCount stays
        // 0. 1080×4000 px is tall enough for every grid and list these tests use.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** n picture files, as PictureSelector hands them back. */
    fun pictures(a: Activity, n: Int, tag: String) = (1..n).map { i ->
        val f = File(a.cacheDir, "$tag$i.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, i.toByte())) }
        LocalMedia().apply { path = f.absolutePath; mimeType = "image/png" }
    }

    /**
     * Taps the grid's add cell, takes the album in the picture sheet and answers PictureSelector's
     * screen with the pictures, as the library does; gives the most the album offered.
     */
    fun addPictures(a: Activity, grid: RecyclerView, pictures: List<LocalMedia>): Int {
        freshTap()
        rows(grid).last().findViewById<View>(R.id.grid_image).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.take_album).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", started.intent.component!!.className)
        // The result is built with the library's own putIntentResult, so the screen parses it as
        // it would a real pick.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(pictures))
        // The library's shared config holds the limit this album opening was given, which is the
        // number of free slots (3, then 1 after two pictures).
        return com.luck.picture.lib.config.PictureSelectionConfig.getInstance().maxSelectNum
    }

    /** PictureSelector ignores a second call within 800 ms (of the test's clock): the next one counts. */
    fun freshTap() = ReflectionHelpers.setStaticField(DoubleUtils::class.java, "lastClickTime", -1_000_000L)

    /** The next activity started, waiting for it. */
    fun started(a: Activity): Intent {
        var i: Intent? = null
        // The start can follow a backend answer, so it is polled. Reading the intent also removes
        // it from the queue.
        Backend.waitUntil { i = shadowOf(a).nextStartedActivity; i != null }
        return i!!
    }
}
