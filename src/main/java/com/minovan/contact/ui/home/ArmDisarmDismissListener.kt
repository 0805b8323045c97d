/*
 * Shared dialog button handler that closes the dialog whichever button was pressed, doing nothing
 * else.
 */
package com.minovan.contact.ui.home

import android.content.DialogInterface

internal object ArmDisarmDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
