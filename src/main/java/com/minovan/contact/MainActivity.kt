package com.minovan.contact

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment

import com.minovan.contact.base.BaseActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.alarmcloud.AlarmManager
import com.minovan.contact.widget.GodFinger

import org.json.JSONObject

/**
 * 主页: the Home, News and User tabs. The tab fragments set their own views on the action bar
 * through GodFinger.bar.
 */
class MainActivity : BaseActivity() {

    private val tabIds = intArrayOf(R.id.main_tab_home, R.id.main_tab_news, R.id.main_tab_user)

    /** Each tab's fragment (home, news, user), made when the tab is first shown; none is joined yet. */
    private val tabFragments = arrayOf<() -> Fragment?>({ null }, { null }, { null })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        GodFinger.bar = supportActionBar!!
        AlarmManager.initInstance(application, this)
        tabIds.forEachIndexed { index, id -> findViewById<TextView>(id).setOnClickListener { showTab(index) } }
        showTab(0)
    }

    fun showTab(index: Int) {
        tabIds.forEachIndexed { i, id -> findViewById<TextView>(id).isSelected = i == index }
        val tag = "tab$index"
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.filter { it.tag?.startsWith("tab") == true }.forEach { transaction.hide(it) }
        val shown = supportFragmentManager.findFragmentByTag(tag)
        if (shown != null) {
            transaction.show(shown)
        } else {
            tabFragments[index]()?.let { transaction.add(R.id.main_container, it, tag) }
        }
        transaction.commit()
    }

    /** 未读消息数: asks the server and keeps whether there are unread notifications (the red dot's flag). */
    fun loadUnreadCount() {
        OkHttpClientUtil.getNotificationsUnreadCount(this, object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                SharedPrefs.setNotificationHadUnread(applicationContext, data.optInt("count") > 0)
            }

            override fun onNetworkFail(url: String, msg: String, code: Int) {}
        })
    }
}
