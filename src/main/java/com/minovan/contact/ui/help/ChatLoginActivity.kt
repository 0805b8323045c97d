package com.minovan.contact.ui.help

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.util.AESCrypt
import com.minovan.contact.util.huanxin.HuanXinCallback
import com.minovan.contact.util.huanxin.HuanXinMgr

/**
 * 在线客服登录: signs the user in to the helpdesk, then opens the chat with the service's id and
 * the message handed in ("notificationMsg"); a failed login shows its message.
 */
class ChatLoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_login)
        HuanXinMgr.init(this).login(object : HuanXinCallback {
            override fun onHuanXinSDKCallback(type: String, msg: String, success: Boolean) {
                // The login callback may arrive off the main thread, while views and activity
                // starts need it.
                runOnUiThread {
                    if (success) {
                        val chat = Intent(this@ChatLoginActivity, ChatActivity::class.java)
                        chat.putExtra("extra_service_im_number", AESCrypt.decrypt(""))
                        // When the extra is missing, the chat gets an empty message.
                        chat.putExtra("notificationMsg", intent.getStringExtra("notificationMsg") ?: "")
                        startActivity(chat)
                        // Finishing here keeps Back from the chat away from this login screen.
                        finish()
                    } else {
                        // This screen stays open and shows the failure text in place.
                        findViewById<TextView>(R.id.chat_login_tv).text = msg
                    }
                }
            }
        })
    }
}
