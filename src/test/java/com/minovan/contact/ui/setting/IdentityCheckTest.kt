/*
 * Robolectric tests for the arm/disarm identity settings and IdentityAuthActivity, with no backend
 * server started; user "1" is signed in before each test. The gesture and fingerprint state lives
 * in the "gesture_prefs1" shared preferences, which the tests seed and check directly. draw feeds
 * touch events to a SimpleGestureLockView on its 3x3 grid, and gesture runs the
 * GesturePasswordActivity a setting started and draws each pattern in turn. fingerprintDevice
 * makes the shadows report an enrolled fingerprint. Results of screens started for a result are
 * handed back by hand with receiveResult.
 */
package com.minovan.contact.ui.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.util.SharedPrefs
import java.time.Duration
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

/** The arm/disarm identity check: the gesture and fingerprint settings, and IdentityAuthActivity's three paths. */
@RunWith(RobolectricTestRunner::class)
class IdentityCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read goes through getSharedPreferences again.
     */
    private val prefs get() = app.getSharedPreferences("gesture_prefs1", Context.MODE_PRIVATE)

    @Before fun user() = SharedPrefs.setUserId(app, "1")

    /** Lets the device have an enrolled fingerprint that BiometricPrompt may use. */
    private fun fingerprintDevice() {
        // FingerprintManager reports hardware and one enrolled fingerprint, and BiometricManager
        // reports that authentication is possible.
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    /**
     * Null when no toast has been shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test fun gestureIsSetChangedAndDeletedAndFingerprintKeepsOneMethodOn() {
        val setting = Robolectric.buildActivity(PreferenceArmDisarmSettingActivity::class.java).setup()
        val screen = setting.get()
        val status = screen.findViewById<TextView>(R.id.tv_gesture_status)
        // With no gesture stored, the row offers to set one and the delete row is hidden.
        assertEquals(screen.getString(R.string.shezhissmm), status.text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.gesture_close_container).visibility)

        screen.findViewById<View>(R.id.gesture_change_container).performClick()
        // Set mode: the three-dot first draw is not saved, while the four-dot pattern drawn twice,
        // entered and then confirmed, is.
        gesture(shadowOf(screen).nextStartedActivity, "set", listOf(0, 1, 2), listOf(0, 1, 2, 5), listOf(0, 1, 2, 5))
        assertEquals("0,1,2,5", prefs.getString("gesture_pattern", null))
        // Pausing and resuming makes the screen read the stored state again.
        setting.pause().resume()
        assertEquals(screen.getString(R.string.genggaissmm), status.text.toString())

        screen.findViewById<View>(R.id.gesture_change_container).performClick()
        // Change mode: a wrong current pattern, then the right one, then the new one twice.
        gesture(shadowOf(screen).nextStartedActivity, "change", listOf(3, 4, 5, 8), listOf(0, 1, 2, 5), listOf(6, 4, 2, 5), listOf(6, 4, 2, 5))
        assertEquals("6,4,2,5", prefs.getString("gesture_pattern", null))

        // deleting the only method is refused; with fingerprint on, it asks for the gesture first
        screen.findViewById<View>(R.id.gesture_close_container).performClick()
        // With fingerprint off the gesture is the only method, so deleting it is refused.
        assertEquals(screen.getString(R.string.biometric_need_one), toast())
        val fingerprint = screen.findViewById<Switch>(R.id.switch_fingerprint)
        fingerprint.isChecked = true
        // On a device without an enrolled fingerprint the switch is turned back off and nothing is
        // stored.
        assertEquals(screen.getString(R.string.fingerprint_not_supported), toast())
        assertFalse(fingerprint.isChecked || prefs.getBoolean("fingerprint_enabled", false))
        fingerprintDevice()
        fingerprint.isChecked = true
        assertTrue(prefs.getBoolean("fingerprint_enabled", false))

        screen.findViewById<View>(R.id.gesture_close_container).performClick()
        // With fingerprint on, deleting the gesture first asks for it with request code 1001.
        val verify = shadowOf(screen).nextStartedActivityForResult
        assertEquals(1001, verify.requestCode)
        val done = gesture(verify.intent, "verify_delete", listOf(6, 4, 2, 5))
        // Robolectric does not pass results between activities by itself, so the gesture screen's
        // result code is given to the settings here.
        shadowOf(screen).receiveResult(verify.intent, shadowOf(done).resultCode, null)
        // The stored pattern becomes the empty string and the row offers to set a gesture again.
        assertEquals("", prefs.getString("gesture_pattern", null))
        assertEquals(screen.getString(R.string.shezhissmm), status.text.toString())

        fingerprint.isChecked = false
        // Fingerprint is now the only method, so switching it off is refused, and the switch and
        // the preference stay on.
        assertEquals(screen.getString(R.string.biometric_need_one), toast())
        assertTrue(fingerprint.isChecked && prefs.getBoolean("fingerprint_enabled", false))
    }

    @Test fun identityAuthPassesTheRightGestureRefusesAWrongOneAndOffersThePasswordAndFingerprint() {
        // Pattern 0,4,8 is the diagonal from top left to bottom right.
        prefs.edit().putString("gesture_pattern", "0,4,8").apply()
        val auth = Robolectric.buildActivity(IdentityAuthActivity::class.java,
            Intent().putExtra(IdentityAuthActivity.EXTRA_AUTH_SAFE, false)).setup().get()
        // 0,4,6 shares the first two dots but ends at bottom left, so it fails and the screen
        // stays open.
        draw(auth.findViewById(R.id.identity_gesture_view), listOf(0, 4, 6))
        assertEquals(auth.getString(R.string.identity_auth_failed), toast())
        assertFalse(auth.isFinishing)
        draw(auth.findViewById(R.id.identity_gesture_view), listOf(0, 4, 8))
        // The right gesture finishes with RESULT_OK and no password in the result.
        assertFinished(auth, null)

        val byPassword = Robolectric.buildActivity(IdentityAuthActivity::class.java).setup().get()
        byPassword.findViewById<View>(R.id.tv_password_auth_entry).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The password entry opens a dialog whose status line reads site_part_open_full.
        assertEquals(byPassword.getString(R.string.site_part_open_full), dialog.findViewById<TextView>(R.id.dialog_site_part_status_tv).text.toString())
        dialog.findViewById<View>(R.id.dialog_site_part_button_done).performClick()
        // Pressing done with an empty field shows ng_no_pw in the tip and keeps the dialog open.
        assertEquals(byPassword.getString(R.string.ng_no_pw), dialog.findViewById<TextView>(R.id.dialog_site_part_tip_tv).text.toString())
        dialog.findViewById<EditText>(R.id.dialog_site_part_password_tv).setText("1234")
        dialog.findViewById<View>(R.id.dialog_site_part_button_done).performClick()
        // The typed password is returned as EXTRA_AUTH_PASSWORD.
        assertFinished(byPassword, "1234")

        fingerprintDevice()
        prefs.edit().putBoolean("fingerprint_enabled", true).apply()
        val byFinger = Robolectric.buildActivity(IdentityAuthActivity::class.java).setup().get()
        // With fingerprint enabled on a capable device, the gesture view is hidden.
        assertEquals(View.GONE, byFinger.findViewById<View>(R.id.identity_gesture_view).visibility)
        byFinger.findViewById<View>(R.id.iv_fingerprint).performClick()
        // The prompt appears after the tap, so the test waits until the shadow holds one.
        Backend.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The success callback is posted, so the main looper is run before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertFinished(byFinger, null)
    }

    private fun assertFinished(activity: Activity, password: String?) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // resultIntent may be null, in which case the expected password must be null too.
        assertEquals(password, shadowOf(activity).resultIntent?.getStringExtra(IdentityAuthActivity.EXTRA_AUTH_PASSWORD))
    }

    /** Runs GesturePasswordActivity for the intent the settings started, drawing each pattern in turn. */
    private fun gesture(intent: Intent, mode: String, vararg patterns: List<Int>): GesturePasswordActivity {
        // The intent must open the screen in the expected mode: set, change or verify_delete.
        assertEquals(mode, intent.getStringExtra("mode"))
        val screen = Robolectric.buildActivity(GesturePasswordActivity::class.java, intent).setup().get()
        patterns.forEach { draw(screen.findViewById(R.id.gesture_lock_view), it) }
        // Each flow ends with the screen finishing itself after the last pattern.
        assertTrue(screen.isFinishing)
        return screen
    }

    /** Touches the dots of the 3x3 grid in order (0 top left, row by row). */
    private fun draw(view: SimpleGestureLockView, dots: List<Int>) {
        // Dot d is touched at the centre of its cell: with a 300-pixel view, d = 5 gives x = (2 +
        // 0.5) × 100 = 250 and y = (1 + 0.5) × 100 = 150.
        val cell = view.width / 3f
        // Every event uses this one timestamp as both its down time and its event time.
        val t = SystemClock.uptimeMillis()
        dots.forEachIndexed { i, d ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE,
                (d % 3 + 0.5f) * cell, (d / 3 + 0.5f) * cell, 0))
        }
        // The ACTION_UP ends the drawn pattern.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the screens close 300 ms after a success
    }
}
