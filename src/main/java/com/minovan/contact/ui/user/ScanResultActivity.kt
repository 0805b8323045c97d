/*
 * Parses the "result" extra as JSON. If it parses and its userId is numeric, the screen fills in
 * the name, the company (or a placeholder text) and the avatar, and the apply button is wired to
 * applyJoin; otherwise the button is hidden and the invalid-code dialog shows at once. applyJoin
 * shows the progress bar and sends the stored user id together with the code's userId. Both
 * network outcomes go through showResult, which hides the progress bar and reuses the one
 * DialogScanResult made in onCreate. Any answer to that dialog finishes the activity, so every
 * path ends this screen once the dialog is dismissed.
 */
package com.minovan.contact.ui.user

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.widget.DialogScanResult

import org.json.JSONObject

/**
 * 扫描结果: the user of a scanned join code (extra "result": the code's JSON, written by
 * QRCodeActivity, or a text when the scan failed) and the request to join them (applyJoin).
 * DialogScanResult tells how it went; closing it closes this screen.
 */
class ScanResultActivity : BaseBlueNavActivity(), DialogScanResult.OnDialogListener {

    private var dialogScanResult: DialogScanResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_scan_result)
        showBlueNav(getString(R.string.scan_result_title))
        dialogScanResult = DialogScanResult(this)
        dialogScanResult!!.setOnDialogListener(this)

        // A missing extra, or text that is not a JSON object, makes the JSONObject constructor
        // throw, and the code becomes null.
        val code = try { JSONObject(intent.getStringExtra("result") ?: "") } catch (e: Exception) { null }
        // optString gives an empty text for an absent key, and toLongOrNull turns that or any
        // non-numeric id into null. For example, "userId":"12a" gives null, while "userId":42 is
        // read as "42" and gives 42.
        val providerUserId = code?.optString("userId")?.toLongOrNull()
        if (code == null || providerUserId == null) {
            findViewById<Button>(R.id.scan_result_apply).visibility = View.GONE
            // The return below leaves the apply button without a listener, so only the dialog can
            // move this screen on.
            dialogScanResult!!.showDialog(this, 0, getString(R.string.scan_result_invalid), false)
            return
        }

        findViewById<TextView>(R.id.scan_result_name).text = code.optString("name")
        val company = code.optString("company")
        findViewById<TextView>(R.id.scan_result_company).text =
            if (StringUtils.isValidStr(company)) company else getString(R.string.join_qrcode_company_null)
        val avatar = code.optString("avatar")
        if (StringUtils.isValidStr(avatar)) {
            Glide.with(this).load(avatar).placeholder(R.drawable.ic_defalt_header)
                .apply(RequestOptions().transform(RoundedCorners(112)))
                .into(findViewById<ImageView>(R.id.scan_result_avatar))
        }
        findViewById<Button>(R.id.scan_result_apply).setOnClickListener { applyJoin(providerUserId) }
    }

    /** 申请加入: the signed-in user asks the code's user to take them in. */
    private fun applyJoin(providerUserId: Long) {
        findViewById<ProgressBar>(R.id.scan_result_progress).visibility = View.VISIBLE
        // If no user id is stored, or the stored one is not numeric, 0 is sent as the applicant's
        // id.
        val applyUserId = SharedPrefs.getUserId(this)?.toLongOrNull() ?: 0L
        OkHttpClientUtil.applyJoin(this, applyUserId, providerUserId, object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                showResult(1, getString(R.string.scan_result_applied), true)
            }

            override fun onNetworkFail(url: String, msg: String, code: Int) {
                // The server's failure message becomes the dialog's title.
                showResult(2, msg, false)
            }
        })
    }

    /** Network callbacks come off the main thread. */
    private fun showResult(raw: Int, title: String, isSuccess: Boolean) {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.scan_result_progress).visibility = View.INVISIBLE
            dialogScanResult?.showDialog(this, raw, title, isSuccess)
        }
    }

    override fun onDialog(v: DialogInterface?, position: Int, dialogView: Int) {
        // Success and failure both close the screen; position and dialogView are not looked at.
        finish()
    }
}
