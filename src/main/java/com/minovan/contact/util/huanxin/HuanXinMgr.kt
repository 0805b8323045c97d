package com.minovan.contact.util.huanxin

import android.content.Context
import com.hyphenate.chat.ChatClient
import com.hyphenate.helpdesk.callback.ValueCallBack
import com.hyphenate.helpdesk.easeui.UIProvider
import com.minovan.contact.bean.UserBean
import com.minovan.contact.util.SharedPrefs

/**
 * The online chat (helpdesk) of the signed-in user: its login and logout, the visitor's details,
 * and the unread count that the help screens show. There is none until the chat is first opened
 * (init), so getInstance() is null before.
 */
class HuanXinMgr private constructor(private val context: Context) {

    private val unreadCountListeners = ArrayList<HuanXinUnreadCountListener>()

    /** Signs the app's user in to the helpdesk under its third-party id. */
    fun login(callback: HuanXinCallback) {
        ChatClient.getInstance().login(UserBean.thirdUserId(context), resultOf("login", callback))
    }

    fun logout(callback: HuanXinCallback) {
        ChatClient.getInstance().logout(resultOf("logout", callback))
    }

    private fun resultOf(type: String, callback: HuanXinCallback) = object : ValueCallBack<String> {
        override fun onSuccess(value: String) = callback.onHuanXinSDKCallback(type, value, true)
        override fun onError(code: Int, msg: String) = callback.onHuanXinSDKCallback(type, msg, false)
    }

    /** The visitor as the helpdesk shows them: name, mobile and the site they asked about. */
    fun getUserInfo(): UIProvider.UserInfo {
        return UIProvider.UserInfo(UserBean.thirdUserName(context), SharedPrefs.getUserMobile(context) ?: "",
            SharedPrefs.getHuanxinSite(context) ?: "")
    }

    fun addUnreadCountListener(listener: HuanXinUnreadCountListener) {
        if (!unreadCountListeners.contains(listener)) unreadCountListeners.add(listener)
    }

    fun removeUnreadCountListener(listener: HuanXinUnreadCountListener) {
        unreadCountListeners.remove(listener)
    }

    /** Stores the conversation's unread count and tells the listeners. */
    fun reloadUnreadCount() {
        val count = ChatClient.getInstance().chatManager().unreadMessageCount
        SharedPrefs.setHuanXinUnreadCount(context, count)
        for (listener in ArrayList(unreadCountListeners)) listener.onHuanXinUnreadCountChanged(count)
    }

    companion object {
        private var instance: HuanXinMgr? = null

        fun init(context: Context): HuanXinMgr {
            return instance ?: HuanXinMgr(context.applicationContext).also { instance = it }
        }

        fun getInstance(): HuanXinMgr? = instance
    }
}
