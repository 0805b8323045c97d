/*
 * Fragment base that hides the soft keyboard and opens the chat login screen only once
 * READ_PHONE_STATE is granted, using EasyPermissions. showChatActivity either starts the screen at
 * once, or shows a top explanation dialog and requests the permission with code 4. The system
 * result is forwarded to EasyPermissions, which then calls onPermissionsGranted or
 * onPermissionsDenied, and both of these dismiss the dialog.
 */
package com.minovan.contact.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

import com.minovan.contact.R
import com.minovan.contact.ui.help.ChatLoginActivity
import com.minovan.contact.util.Utils
import com.minovan.contact.widget.DialogTopMessage

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

open class BaseFragment : Fragment(), EasyPermissions.PermissionCallbacks {

    //隐藏键盘
    fun hideKeyboard() {
        // The safe cast yields null when the fragment has no activity, and then nothing is hidden.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if ( imm?.isActive == true) {
            imm.hideSoftInputFromWindow(view?.windowToken ?: null, 0);
        }
    }

    /** 启动在线聊天Activity */
    fun showChatActivity() {
        // Does nothing if Utils.isExsitChatActivity returns true or the fragment is not attached
        // to an activity.
        if (!Utils.isExsitChatActivity()&&  activity !=null) {
            //检查是否有读取权限
            val perms = (arrayOf(Manifest.permission.READ_PHONE_STATE))
            if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
                startChatActivity()
            } else {
                // The dialog is kept in topMsgDialog so the permission callbacks can close it once
                // the user answers.
                topMsgDialog = Utils.showTopMessage(requireActivity(), resources.getString(R.string.permission_desc), resources.getString(R.string.permission_phone_num))
                // Request code 4 links this request to the checks in both permission callbacks.
                EasyPermissions.requestPermissions(this, resources.getString(R.string.permission_phone_num), 4, *perms)
            }
        }
    }

    /** 启动Activity(启动前已检查是否打开读取权限) */
    private fun startChatActivity() {
        startActivity(Intent(activity, ChatLoginActivity::class.java))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 将结果转发给EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**权限说明顶部提示框 */
    protected var topMsgDialog: DialogTopMessage? = null

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.d("EasyPermissions.PermissionCallbacks", "申请成功时调用")
        // Only code 4 starts the chat screen; any other code just closes the explanation dialog.
        if (requestCode == 4) {
            startChatActivity()
        }
        topMsgDialog?.let {
            it.dismiss()
            topMsgDialog = null
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.d("EasyPermissions.PermissionCallbacks", "申请拒绝时调用")
        if (requestCode == 4) {
            val perms = (arrayOf(Manifest.permission.READ_PHONE_STATE))
            // When the permission is permanently denied the system prompt will not appear again,
            // so the user is pointed to the app settings screen instead. A plain denial only
            // closes the explanation dialog.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, ArrayList(perms.toList()))) {
                AppSettingsDialog.Builder(this).run {
                    setTitle(getString(R.string.permission_title))
                    setRationale(getString(R.string.permission_phone_num))
                    build().show()
                }
            }
        }
        topMsgDialog?.let {
            it.dismiss()
            topMsgDialog = null
        }
    }
}
