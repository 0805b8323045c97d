/*
 * Runs a camera QR scanner and hands a scanned JSON object back to the caller. onCreate asks for
 * camera permission with request code 5 if it is missing, showing a top message first.
 * EasyPermissions then calls onCameraPermissionGranted once access is granted. The camera is
 * started in onStart, stopped in onStop and the view is released in onDestroy. Text that does not
 * parse as JSON only shows a toast. Valid JSON is returned under the "data" extra with result code
 * 1, and the activity finishes.
 */
package com.minovan.contact.ui.user

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar

import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView

import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.util.Utils

import org.json.JSONObject

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * 扫描二维码
 *
 * 扫出二维码后返回扫到的数据
 */
class ScanActivity: BaseActivity(), QRCodeView.Delegate {

    @AfterPermissionGranted(1)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_scan)

        val perms = arrayOf(Manifest.permission.CAMERA)
        // initViews runs whether or not permission is granted yet, so the scanner view is always
        // wired.
        if (!EasyPermissions.hasPermissions(this, *perms)) {
            // 没有打开摄像头拍照的权限，自动提醒开启权限
            val desc = resources.getString(R.string.permission_desc)
            val camera = resources.getString(R.string.permission_camera_scan)
            topMsgDialog = Utils.showTopMessage(this, desc, camera)
            // Code 5 must match the @AfterPermissionGranted(5) annotation on
            // onCameraPermissionGranted, or the camera won't start after the grant.
            EasyPermissions.requestPermissions(
                this,
                resources.getString(R.string.permission_camera_scan),
                5,
                *perms)
        }

        initViews()
    }

    override fun initViews() {
        super.initViews()

        val title = resources.getString(R.string.scan)

        // Throws if the theme provides no action bar.
        supportActionBar!!.apply {
            setCustomView(R.layout.title_common_blue)
            displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            customView.findViewById<TextView>(R.id.title_common).text = title
            customView.findViewById<ImageView>(R.id.go_back).setOnClickListener { finish() }
        }

        // Routes scan results, camera errors and brightness changes to this activity's callbacks.
        findViewById<ZXingView>(R.id.zxing_view).setDelegate(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    private fun openCameraError() {
        findViewById<ZXingView>(R.id.zxing_view).getScanBoxView().setTipText("打开相机失败")
    }

    @AfterPermissionGranted(5)
    private fun onCameraPermissionGranted() {
        findViewById<ZXingView>(R.id.zxing_view).startCamera()
        findViewById<ZXingView>(R.id.zxing_view).startSpotAndShowRect()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding here is what lets EasyPermissions invoke the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onStart() {
        super.onStart()
        // Restarts the camera and detection each time the screen becomes visible, pairing with
        // stopCamera in onStop.
        findViewById<ZXingView>(R.id.zxing_view).startCamera()
        findViewById<ZXingView>(R.id.zxing_view).startSpotAndShowRect()
    }

    override fun onStop() {
        findViewById<ZXingView>(R.id.zxing_view).stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        findViewById<ZXingView>(R.id.zxing_view).onDestroy()
        super.onDestroy()
    }

    override fun onScanQRCodeSuccess(result: String?) {
        try {
            // Parsed only to validate; if it throws, as for text that is not a JSON object, the
            // catch shows a toast and no result is set.
            JSONObject(result)

            val intent = Intent()
            intent.putExtra("data", result ?: "")
            // Callers look for result code 1 and the "data" extra.
            setResult(1, intent)
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "扫描失败，请扫描正确的二维码", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        val tipText = findViewById<ZXingView>(R.id.zxing_view).getScanBoxView().getTipText()
        if (isDark) {
            // The contains check keeps repeated dark callbacks from appending the warning twice.
            if (!tipText.contains("\n环境过暗，请打开闪光灯")) {
                findViewById<ZXingView>(R.id.zxing_view).getScanBoxView().setTipText(tipText + "\n环境过暗，请打开闪光灯")
            }
        } else {
            if (tipText.contains("\n环境过暗，请打开闪光灯")) {
                // Cutting at the warning's start restores the tip text to what it was before the
                // warning was appended.
                val index = tipText.indexOf("\n环境过暗，请打开闪光灯")
                findViewById<ZXingView>(R.id.zxing_view).getScanBoxView().setTipText(tipText.substring(0, index))
            }
        }
    }

    /** 扫码的回调函数 */
    override fun onScanQRCodeOpenCameraError() {
        openCameraError()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 16061) {
            Toast.makeText(this, getString(R.string.scan_returned_from_app_settings_to_activity),
                Toast.LENGTH_LONG).show()
        }

        // A request-1 child returning code 1 also closes this screen.
        if (requestCode == 1 && resultCode == 1) finish()
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        // Result code 1 from a returning activity likewise finishes this one.
        if (resultCode == 1) finish()

    }


    // ========= TEST ========================

    /** 桩代码 */
    private fun testMonitor() {
        // Returns a fixed payload through the same result path as a real scan, without using the
        // camera.
        val result = testQRCodeMessage()

        val intent = Intent()
        intent.putExtra("data", result)
        setResult(1, intent)
        finish()
    }

    /** 临时数据 */
    private fun testQRCodeMessage(): String {
        val time = System.currentTimeMillis()
        Log.d("Time", "时间戳 = $time")
        // Same JSON shape as QRCodeActivity's message but with only userId, name and time.
        return "{\"userId\":\"1383\",\"name\":\"张三\",\"time\":\"$time\"}"
    }
}
