package com.minovan.contact.ui.capture

import android.os.Bundle
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity

/**
 * All the user's snapshots, of every device and channel: a PictureFragment with no filter.
 */
class PictureActivity : BaseBlueNavActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showBlueNav(getString(R.string.pic))
        // This runs only on first creation. After a recreate, the fragment manager restores the
        // PictureFragment itself, and replacing it again would discard that state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, PictureFragment()).commit()
        }
    }
}
