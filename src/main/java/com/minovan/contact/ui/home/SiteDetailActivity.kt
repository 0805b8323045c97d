/*
 * Hosts a SiteDetailFragment from the layout under a blue navigation bar and passes it the site
 * number, area id and site name taken from the launching intent. The options menu, the up button,
 * onBackPressed and the back key all go through handleBackExit, which logs out of the AlarmManager
 * singleton before finishing.
 */
package com.minovan.contact.ui.home

import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem

import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.util.alarmcloud.AlarmManager

class SiteDetailActivity : BaseBlueNavActivity() {
    private var detailFragment: SiteDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_detail)
        val title = resources.getString(R.string.site_detail_title)
        showBlueNav(title)

        val extras = intent.extras
        // A missing extra or missing extras bundle gives null, and toString turns it into the text
        // "null", which is what the fragment then receives.
        val siteno = extras?.get("siteNo").toString()
        val areaId = extras?.get("areaId").toString()
        val siteName = extras?.get("siteName").toString()

        // The nullable cast leaves detailFragment null when the fragment is not found, and the two
        // calls below then do nothing.
        detailFragment = supportFragmentManager.findFragmentById(R.id.fragment_site_detail) as SiteDetailFragment?
        detailFragment?.setParam(siteno, areaId, siteName, false)

        detailFragment?.updateSiteNo(siteno)
    }

    /**
     * Any menu item, not only the home button, is treated as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        handleBackExit()
        return true
    }

    override fun onBackPressed() {
        handleBackExit()
    }

    override fun onSupportNavigateUp(): Boolean {
        handleBackExit()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the down event keeps the default back handling from also running for it.
            return true // handled on key up, in dispatchKeyEvent
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Acting only on ACTION_UP means each press runs handleBackExit once, not once for down
        // and again for up.
        if (event?.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            handleBackExit()
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    /** The toolbar's back button (BaseBlueNavActivity) finishes after this. */
    override fun activityFinish() = AlarmManager.getInstance().logout()

    /**
     * Shared by every back path above; logout runs before finish.
     */
    private fun handleBackExit() {
        AlarmManager.getInstance().logout()
        finish()
    }
}
