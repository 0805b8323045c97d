package com.minovan.contact.util.huanxin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.hyphenate.chat.ChatClient
import com.hyphenate.chat.ChatManager
import com.hyphenate.helpdesk.callback.ValueCallBack
import com.hyphenate.helpdesk.easeui.UIProvider
import com.minovan.contact.bean.UserBean
import com.minovan.contact.util.SharedPrefs

/**
 * The online chat (helpdesk) of the signed-in user: its login and logout, the visitor's details,
 * and the unread count that the help screens show. The application makes it (init) as it starts;
 * an agent's new message updates the unread count.
 */
class HuanXinMgr private constructor(private val context: Context) {

    /**
     * When a new message triggers a reload, received has already posted it to the main thread.
     */
    private val unreadCountListeners = ArrayList<HuanXinUnreadCountListener>()

    /** Signs the app's user in to the helpdesk under its third-party id. */
    fun login(callback: HuanXinCallback) {
        ChatClient.getInstance().login(UserBean.thirdUserId(context), resultOf("login", callback))
    }

    fun logout(callback: HuanXinCallback) {
        ChatClient.getInstance().logout(resultOf("logout", callback))
    }

    private fun resultOf(type: String, callback: HuanXinCallback) = object : ValueCallBack<String> {
        // type tells the callback which call finished. Success passes the SDK's value; failure
        // passes its message and drops the code.
        override fun onSuccess(value: String) = callback.onHuanXinSDKCallback(type, value, true)
        override fun onError(code: Int, msg: String) = callback.onHuanXinSDKCallback(type, msg, false)
    }

    /** The visitor as the helpdesk shows them: name, mobile and the site they asked about. */
    fun getUserInfo(): UIProvider.UserInfo {
        // A missing mobile or site becomes an empty string, not null.
        return UIProvider.UserInfo(UserBean.thirdUserName(context), SharedPrefs.getUserMobile(context) ?: "",
            SharedPrefs.getHuanxinSite(context) ?: "")
    }

    fun addUnreadCountListener(listener: HuanXinUnreadCountListener) {
        // Duplicates are skipped, so each listener hears a change once.
        if (!unreadCountListeners.contains(listener)) unreadCountListeners.add(listener)
    }

    fun removeUnreadCountListener(listener: HuanXinUnreadCountListener) {
        unreadCountListeners.remove(listener)
    }

    /** Stores the conversation's unread count and tells the listeners. */
    fun reloadUnreadCount() {
        val count = ChatClient.getInstance().chatManager().unreadMessageCount
        SharedPrefs.setHuanXinUnreadCount(context, count)
        // This iterates over a copy, so a listener may add or remove listeners during its call.
        for (listener in ArrayList(unreadCountListeners)) listener.onHuanXinUnreadCountChanged(count)
    }

    companion object {
        private var instance: HuanXinMgr? = null
        /**
         * There is one static listener object, so every init registers the same one. It reaches
         * the manager through instance, which is null before init.
         */
        private val received = ChatManager.MessageListener {
            // Posting moves the reload and every listener call onto the main thread.
            Handler(Looper.getMainLooper()).post { instance?.reloadUnreadCount() }
        }

        /** The manager of the application (a new application, as in a test, gets a new one). */
        fun init(context: Context): HuanXinMgr {
            ChatClient.getInstance().chatManager().addMessageListener(received)
            // The manager holds the application context, never the caller's, so it can outlive any
            // screen.
            val app = context.applicationContext
            // The same application keeps its manager. Any other application replaces instance.
            return instance?.takeIf { it.context === app } ?: HuanXinMgr(app).also { instance = it }
        }

        /**
         * Null until init has run.
         */
        fun getInstance(): HuanXinMgr? = instance
    }
}
