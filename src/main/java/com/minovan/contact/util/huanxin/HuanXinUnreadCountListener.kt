package com.minovan.contact.util.huanxin

/**
 * reloadUnreadCount calls this, on the main thread when a new message triggers it.
 */
interface HuanXinUnreadCountListener {
    /** The online chat's unread message count changed. */
    fun onHuanXinUnreadCountChanged(count: Int)
}
