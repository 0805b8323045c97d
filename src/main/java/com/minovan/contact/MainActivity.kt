package com.minovan.contact

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.bean.NotificationsBean
import com.minovan.contact.ui.home.HomeFragment
import com.minovan.contact.ui.news.NewsFragment
import com.minovan.contact.ui.user.UserFragment
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.alarmcloud.AlarmManager
import com.minovan.contact.util.push.RongCloudManager
import com.minovan.contact.widget.DialogPopMsgView
import com.minovan.contact.widget.DialogPopMsgViewCallback
import com.minovan.contact.widget.GodFinger

import org.json.JSONObject

/**
 * 主页: the Home, News and User tabs. The tab fragments set their own views on the action bar
 * through GodFinger.bar.
 */
class MainActivity : BaseActivity() {

    private val tabIds = intArrayOf(R.id.main_tab_home, R.id.main_tab_news, R.id.main_tab_user)

    /** Each tab's fragment (home, news, user), made anew each time its tab is shown: it sets the shared action bar as its view is created. */
    private val tabFragments = arrayOf<() -> Fragment>({ HomeFragment() }, { NewsFragment() }, { UserFragment() })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AlarmManager.initInstance(application, this)
        RongCloudManager.initRongCloud(applicationContext, this, packageName)
        tabIds.forEachIndexed { index, id -> findViewById<TextView>(id).setOnClickListener { showTab(index) } }
        showTab(0)
        loadPopMsg()
    }

    override fun onStart() {
        // This is set before super.onStart(), which brings up the tab fragment's view. That view
        // puts itself on GodFinger.bar, so it must find this screen's bar.
        GodFinger.bar = supportActionBar!! // this screen's own bar, also when it comes back in front of a later MainActivity
        super.onStart()
        loadUnreadCount()
    }

    fun showTab(index: Int) {
        tabIds.forEachIndexed { i, id -> findViewById<TextView>(id).isSelected = i == index }
        // The tag "tab$index" is how loadUnreadCount finds the user tab as "tab2", so tab order,
        // tags and tabFragments must stay in step. commit() runs later, not at once.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, tabFragments[index](), "tab$index").commit()
    }

    /** 未读消息数: asks the server, keeps whether there are unread notifications and shows it as the user tab's red dot. */
    fun loadUnreadCount() {
        OkHttpClientUtil.getNotificationsUnreadCount(this, object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                // A reply without "count" reads as 0, so it is stored as no unread notifications.
                SharedPrefs.setNotificationHadUnread(applicationContext, data.optInt("count") > 0)
                // the red dot sits on the user tab's action bar, there only while that tab is shown
                runOnUiThread { (supportFragmentManager.findFragmentByTag("tab2") as UserFragment?)?.takeIf { it.isVisible }?.updateRedPointState() }
            }

            override fun onNetworkFail(url: String, msg: String, code: Int) {}
        })
    }

    /** 弹窗消息: the unread pop-up messages; closing them marks them read (不再提醒). */
    private fun loadPopMsg() {
        OkHttpClientUtil.getPopViewList(this, object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val list: ArrayList<NotificationsBean> = Gson().fromJson(data.optString("list"),
                    object : TypeToken<ArrayList<NotificationsBean>>() {}.type) ?: return
                if (list.isEmpty()) return
                runOnUiThread {
                    // showNow throws once the state is saved. Skipping here leaves the messages
                    // unread, so they come back on the next onCreate.
                    if (supportFragmentManager.isStateSaved) return@runOnUiThread // left; still unread, shown next time
                    val dialog = DialogPopMsgView(list)
                    dialog.setCallBack(object : DialogPopMsgViewCallback {
                        override fun onCloseClick() {
                            // The ids are joined with commas, e.g. "3,7,12". They are marked read
                            // only on close, and a failed save is ignored, so they pop up again.
                            OkHttpClientUtil.savePopViewReadStatus(this@MainActivity, list.joinToString(",") { "" + it.id }, object : NetworkCallback {
                                override fun onNetworkSuccess(url: String, data: JSONObject) {}
                                override fun onNetworkFail(url: String, msg: String, code: Int) {}
                            })
                        }
                    })
                    dialog.showNow(supportFragmentManager, "popMsg")
                    dialog.showMsgView()
                }
            }

            override fun onNetworkFail(url: String, msg: String, code: Int) {}
        })
    }
}
