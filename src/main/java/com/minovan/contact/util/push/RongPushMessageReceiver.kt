package com.minovan.contact.util.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import com.minovan.contact.ui.splash.SplashActivity

import io.rong.push.PushType
import io.rong.push.notification.PushMessageReceiver
import io.rong.push.notification.PushNotificationMessage

/**
 * 离线消息
 * 离线消息包含（1）在线发送失败的消息，即对方不在线。（2）离线状态下收到的消息。
 * 如果是连接上融云服务器，会重新拉取这些消息，请务必要调用 clearMessagesUnreadStatus()。如果是未连接融云服务器，可以从该回调中获取到这些消息
 *
 */
class RongPushMessageReceiver : PushMessageReceiver() {

    var needUpdate = false
    private var mRegId: String? = null
    private var mAlias: String? = null
    private var mCommand: String? = null
    private var mMessage: String? = null
    private val mResultCode = -1L
    private var mReason: String? = null
    private var mStartTime: String? = null
    private var mEndTime: String? = null
    private var mUserAccount: String? = null
    private var mTopic: String? = null

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun peekService(myContext: Context?, service: Intent?): IBinder {
        return super.peekService(myContext, service)
    }

    override fun onNotificationMessageArrived(
        context: Context?,
        pushType: PushType?,
        pushNotificationMessage: PushNotificationMessage?
    ): Boolean {
        Log.d("Push", "onNotificationMessageArrived mMessage = " + (mMessage ?: "空消息"))
        return false
    }

    /**
     *
     * @param context
     * @param pushType 推送消息类型
     * @param pushNotificationMessage  收到的push消息
     * @return 如果return false 或不return，会有默认SDK的消息提示。如果return true，由应用自己提示。
     */
    override fun onNotificationMessageClicked(
        context: Context?,
        pushType: PushType?,
        pushNotificationMessage: PushNotificationMessage?
    ): Boolean {

        mMessage = pushNotificationMessage?.extra.toString()
        Log.d("RongPushMessageReceiver", "离线推送 onNotificationMessageClicked mMessage = " + (mMessage ?: "空消息"))

        //handle message
        val intent = Intent(context, SplashActivity::class.java)
        val bundle = Bundle()
        if (pushNotificationMessage != null) {
            bundle.putString("appData", pushNotificationMessage.getPushData())
        }
        intent.putExtras(bundle)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        context?.startActivity(intent)

        Log.d("Push", "离线推送 123 " + pushNotificationMessage)

        return true
    }

    override fun onThirdPartyPushState(
        pushType: PushType?,
        action: String?,
        resultCode: Long
    ) {
        super.onThirdPartyPushState(pushType, action, resultCode)
        if (pushType == PushType.HUAWEI) {
            if (resultCode.toInt() == 907135003) {
                needUpdate = true
            }
        }
    }

    override fun handleVoIPNotification(
        context: Context?,
        message: PushNotificationMessage?,
        type: String?
    ): Boolean {
        return super.handleVoIPNotification(context, message, type)
    }
}
