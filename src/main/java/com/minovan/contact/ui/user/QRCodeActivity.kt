/*
 * Shows the signed-in user's avatar, name and company from SharedPrefs and, unless the stored site
 * id is blank, a QR code built from that same profile. initViews fills the header and profile,
 * then picks one of two layouts: a text-only notice, or the QR image plus a message line.
 * getQRCode sizes the bitmap from the screen and encodes the JSON string from getQRCodeMessage,
 * which relies on jsonEscape for each field. If encoding fails, the helper's error text goes into
 * the message line instead.
 */
package com.minovan.contact.ui.user

import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.util.QRCodeUtil
import com.minovan.contact.util.SharedPrefs

import org.json.JSONObject

/**
 * 个人的二维码
 */
class QRCodeActivity : BaseBlueNavActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_qrcode)
        initViews()
    }

    override fun initViews() {
        super.initViews()

        val title = resources.getString(R.string.join_qrcode_title)
        showBlueNav(title)

        showUserInfo()

        val siteId = SharedPrefs.getHasSite(this)
        // A null site id takes the else branch and still shows the QR code; only a non-null blank
        // id shows the text notice.
        if (siteId != null && siteId.isBlank()) {
            findViewById<TextView>(R.id.image_qrcode_tv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.image_qrcode).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_message).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.image_qrcode_tv).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.image_qrcode).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_message).visibility = View.VISIBLE

            getQRCode()
        }
    }

    private fun showUserInfo() {
        val head = SharedPrefs.getHead(this)
        if (!head.isNullOrEmpty()) {
            // Rounds the avatar's corners with a radius of 112 pixels.
            val options = RequestOptions().transform(RoundedCorners(112))
            Glide.with(findViewById<ImageView>(R.id.image_avatar))
                .load(head)
                .placeholder(R.drawable.ic_defalt_header)
                .apply(options)
                .error(R.drawable.ic_default_header)
                .into(findViewById<ImageView>(R.id.image_avatar))
        }

        findViewById<TextView>(R.id.tv_name).text = SharedPrefs.getDisplayName(this) ?: "未登录"

        val company = SharedPrefs.getCompany(this)
        // The literal text "null" stored as a company counts as no company.
        if (!company.isNullOrEmpty() && !(company == "null")) {
            findViewById<TextView>(R.id.tv_company).text = company
        } else {
            findViewById<TextView>(R.id.tv_company).text = getString(R.string.join_qrcode_company_null)
        }
    }

    private fun getQRCode() {
        val point = Point()
        windowManager.defaultDisplay.getRealSize(point)
        // For a 1080-pixel-wide screen this gives a 540×540 bitmap.
        val size = (point.x * 0.5).toInt() // 屏幕宽度的一半

        val helper = QRCodeUtil()
        val qr = helper.createQRImage(getQRCodeMessage(), size, size)
        // A null bitmap means encoding failed, and errMsg is read from the same helper instance
        // that made the attempt.
        if (qr != null) {
            findViewById<ImageView>(R.id.image_qrcode).setImageBitmap(qr)
        } else {
            val msg = helper.errMsg
            findViewById<TextView>(R.id.tv_message).text = msg
        }
    }

    /**
     * 二维码内容：
     * userId; name; company; avatar; time;
     */
    private fun getQRCodeMessage(): String {
        val user   = jsonEscape(SharedPrefs.getUserId(this))
        val name   = jsonEscape(SharedPrefs.getDisplayName(this))
        val corp   = jsonEscape(SharedPrefs.getCompany(this))
        val avatar = jsonEscape(SharedPrefs.getHead(this))
        val time = System.currentTimeMillis()
        Log.d("Time", "时间戳 = $time")

        // Built by concatenation, so every value must go through jsonEscape first. A user with id
        // 1383 and no stored company yields "company":"null" as a quoted string, and time is also
        // written as a quoted string.
        val jsonString = "{\"userId\":\"$user\",\"name\":\"$name\",\"company\":\"$corp\"," +
                "\"avatar\":\"$avatar\",\"time\":\"$time\"}"

        return jsonString
    }

    /** 转义 JSON 字符串内容（不含两侧引号），null 仍写成 "null" */
    private fun jsonEscape(value: String?): String {
        if (value == null) return "null"
        // JSONObject.quote wraps the text in double quotes and escapes it; cutting the first and
        // last characters leaves only the escaped body, so a"b becomes a\"b.
        val quoted = JSONObject.quote(value)
        return quoted.substring(1, quoted.length - 1)
    }

    /**
     * Every menu item, including the home button, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
