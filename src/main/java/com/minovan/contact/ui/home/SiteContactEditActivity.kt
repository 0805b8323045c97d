/*
 * Lets the user edit the contact list of one site, which arrives as JSON in the "site" extra, and
 * submit it as one batch. initViews parses the site, wires a RecyclerView adapter to the shared
 * items list and calls loadDataAPI. Adding, editing and deleting all happen in
 * SiteContactDetailActivity, started with request code 6; onActivityResult applies its result to
 * items by result code. After each change, items is re-sorted by contact id and refreshUI updates
 * the views on the UI thread. Back navigation always goes through a confirmation dialog.
 */
package com.minovan.contact.ui.home

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SiteContactBean
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil

import org.jetbrains.anko.alert
import org.json.JSONObject

class SiteContactEditActivity : BaseBlueNavActivity() {
    private var siteItem: SiteBean? = null
    /**
     * Holds the list shown on screen; the add, edit and delete steps call notifyDataSetChanged on
     * it after changing items.
     */
    private var adapter: SiteContactEditAdapter? = null
    /**
     * Shared with the adapter as one list instance, so it is only changed in place, never
     * reassigned.
     */
    private var items: ArrayList<SiteContactBean> = arrayListOf()
    /**
     * Set from the response's totalCount; no other code here reads it.
     */
    private var total = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_contact_edit)
        initViews()
    }

    /**
     * Nearly all setup, including loading, runs only when the intent has extras; the commit and
     * back buttons are wired either way.
     */
    override fun initViews() {
        super.initViews()

        intent.extras?.let {
            // Deserializes the "site" extra; the cast fails if that extra is missing or is not a
            // String.
            siteItem = Gson().fromJson(it["site"] as String, object: TypeToken<SiteBean>() {}.type)

            // Shows the header as name(number), for example "North(S01)"; a null field shows as
            // empty text inside the same pattern.
            findViewById<TextView>(R.id.site_contact_header_site_name_tv).text = "${siteItem?.siteName ?: ""}(${siteItem?.siteNo ?: ""})"

            showBlueNav(resources.getString(R.string.site_contact_edit), R.drawable.ic_contact_add)
            // The add button and the bottom commit bar stay hidden until a successful load calls
            // refreshUI.
            supportActionBar!!.customView.findViewById<ConstraintLayout>(R.id.nav_right_layout).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.site_contact_edit_bottom_layout).visibility = View.GONE

            //放入listView中
            val adapter = SiteContactEditAdapter()
            this.adapter = adapter
            adapter.items = items

            //编辑联系人
            adapter.setOnItemClickListener(object : SiteContactEditAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int, option: Int) {
                    // The adapter reports which control was tapped through option; only option 2,
                    // the edit action, opens the detail screen.
                    if (option == 2) {
                        val itemDetail = items[position]

                        val intent = Intent(this@SiteContactEditActivity, SiteContactDetailActivity::class.java)
                        // The detail screen gets the full list plus the chosen contact and its
                        // index; it returns the index with result code 0x0002 or 0x0003.
                        intent.putExtra("contactList", Gson().toJson(items))
                        intent.putExtra("contact", Gson().toJson(itemDetail))
                        intent.putExtra("site", Gson().toJson(siteItem))
                        intent.putExtra("index", position)
                        startActivityForResult(intent, 6)
                    }
                }
            })

            //加载编辑表
            findViewById<RecyclerView>(R.id.site_contact_list_view).adapter = adapter
            findViewById<RecyclerView>(R.id.site_contact_list_view).layoutManager =
                LinearLayoutManager(this)

            //网络加载数据&更新UI
            loadDataAPI()
        }

        //更新数据
        findViewById<Button>(R.id.site_contact_edit_commit_btn).setOnClickListener {
            batchUpdateListAPI()
        }

        //返回
        supportActionBar!!.customView.findViewById<ImageView>(R.id.go_back).setOnClickListener {
            onBackClick()
        }
    }

    //批量更新天网搜索联系人信息
    private fun batchUpdateListAPI() {
        // Converts each contact into a string map so the whole list can be sent in one request.
        var list = arrayListOf<HashMap<String, String>>()
        for (bean in items) {
            list.add(bean.toMap())
        }

        findViewById<ProgressBar>(R.id.site_contact_edit_loading_progress).visibility = View.VISIBLE
        // A null site number is sent as an empty string.
        OkHttpClientUtil.updateSiteContact(
            this@SiteContactEditActivity, siteItem?.siteNo ?: "", list, object : NetworkCallback {
                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    Log.d("POST", "onNetworkFail: $msg")
                    refreshUI(msg, false)
                }

                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    // On success the user sees a toast and autoFinish closes the screen through
                    // autoPopView; on failure the screen stays open with the edits kept.
                    refreshUI("更新成功", true, true)
                }
            })
    }

    //Activity返回
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 6) {
            //新增
            if (resultCode == 0x0001) {
                if (data != null) {
                    var contactString = data.getStringExtra("contact")
                    if (contactString != null && contactString.isNotEmpty()) {
                        // A JSON string that parses to null makes this cast throw.
                        var bean = Gson().fromJson<SiteContactBean?>(contactString, object: TypeToken<SiteContactBean?>() {}.type) as SiteContactBean

                        items.add(bean)
                        sortContactById()
                        // Up to five contacts are allowed: with four contacts the add button stays
                        // visible, and after this add makes five it is hidden.
                        showAddBtn(items.size < 5)
                        adapter?.notifyDataSetChanged()

                        refreshUI("", true)
                    }
                }

                //更新(覆盖)
            } else if (resultCode == 0x0002) {
                if (data != null) {
                    // The index is the position sent when the edit began, so the returned contact
                    // replaces that entry before the list is re-sorted.
                    var index = data.getIntExtra("index", -1)
                    var contactString = data.getStringExtra("contact")
                    if (contactString != null && contactString.isNotEmpty()) {
                        var bean = Gson().fromJson<SiteContactBean?>(contactString, object: TypeToken<SiteContactBean?>() {}.type) as SiteContactBean

                        items[index] = bean

                        sortContactById()
                        adapter?.notifyDataSetChanged()

                        refreshUI("", true)
                    }
                }

                //删除
            } else if (resultCode == 0x0003) {
                if (data != null) {
                    var index = data.getIntExtra("index", -1)
                    items.removeAt(index)
                }

                // Sorting and the add-button check also run when no data came back, so the view is
                // refreshed after every delete result.
                sortContactById()

                showAddBtn(items.size < 5)
                adapter?.notifyDataSetChanged()

                refreshUI("", true)
            }
        }
    }

    //根据联系人ID由小到大排序
    private fun sortContactById() {
        // Contact ids are compared as numbers, so 3 comes before 12; a null id maps to -1 and
        // sorts first.
        items.sortWith(compareBy( {it.contactId?.toInt() ?: -1} ))

    }

    //显示添加按钮
    private fun showAddBtn(isShow: Boolean) {
        // Uses INVISIBLE rather than GONE, so the nav bar keeps its layout when the button is
        // hidden.
        if (isShow) {
            supportActionBar!!.customView.findViewById<ConstraintLayout>(R.id.nav_right_layout).visibility = View.VISIBLE
        } else {
            supportActionBar!!.customView.findViewById<ConstraintLayout>(R.id.nav_right_layout).visibility = View.INVISIBLE
        }
    }

    //添加联系人
    override fun activityRightBtnClick() {
        // No contact or index is passed, and the detail screen answers with result code 0x0001 for
        // a new contact.
        val intent = Intent(this@SiteContactEditActivity, SiteContactDetailActivity::class.java)
        intent.putExtra("contactList", Gson().toJson(items))
        intent.putExtra("site", Gson().toJson(siteItem))
        startActivityForResult(intent, 6)
    }

    //网络请求加载列表数据
    private fun loadDataAPI() {
        // The progress bar stays up until refreshUI hides it, on success or failure.
        findViewById<ProgressBar>(R.id.site_contact_edit_loading_progress).visibility = View.VISIBLE
        OkHttpClientUtil.getSiteContactEditList(
            this@SiteContactEditActivity, siteItem?.siteNo ?: "", object : NetworkCallback {
                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    Log.d("GET", "onNetworkFail: $msg")
                    // A failed load also hides the commit bar and add button through
                    // hideUpdateBtn, so a list that was never loaded cannot be submitted.
                    refreshUI("获取天网联系人信息失败，请稍后重试", false, hideUpdateBtn = true)
                }

                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    // optInt yields 0 when totalCount is absent.
                    total = data.optInt("totalCount")

                    var contactListString = data.optString("list")
                    // A missing "list" key gives optString an empty string, and Gson parses that
                    // to null. A null list is treated as empty below.
                    var contactList = Gson().fromJson<ArrayList<SiteContactBean>>(contactListString, object:
                        TypeToken<ArrayList<SiteContactBean>>() {}.type)

                    // The adapter was given this same list in initViews, so the list is cleared
                    // and refilled in place rather than replaced, which keeps the adapter pointing
                    // at the current data.
                    // the list the adapter shows changes on the UI thread only, as RecyclerView asks
                    runOnUiThread {
                        items.clear()
                        if (contactList != null) items.addAll(contactList)

                        refreshUI("", true)
                    }
                }
            })
    }

    //UI更新(加载无数据图 && 防止重复提交按钮隐藏 && UI刷新[编辑表])
    fun refreshUI(msg: String, success: Boolean, autoFinish: Boolean = false, hideUpdateBtn: Boolean = false) {
        // The network callbacks may run off the main thread, so every view change here is posted
        // to the UI thread.
        runOnUiThread {
            findViewById<ProgressBar>(R.id.site_contact_edit_loading_progress).visibility = View.INVISIBLE
            // A message is optional on success, but a failure always shows its message as a toast.
            if (success) {

                //无数据图
                if (items.size > 0) {
                    findViewById<ConstraintLayout>(R.id.site_contact_list_empty_layout).visibility = View.INVISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.site_contact_list_empty_layout).visibility = View.VISIBLE
                }

                //添加按钮
                showAddBtn(items.size < 5)

                //RecyclerView
                adapter?.notifyDataSetChanged()

                //底部按钮
                findViewById<LinearLayout>(R.id.site_contact_edit_bottom_layout).visibility = View.VISIBLE

                //Toast
                if (msg.isNotEmpty()) Toast.makeText(this@SiteContactEditActivity, msg, Toast.LENGTH_LONG).show()
                //auto finish
                if (autoFinish) autoPopView()
            } else {
                //Toast
                Toast.makeText(this@SiteContactEditActivity, msg, Toast.LENGTH_LONG).show()
            }

            //更新按钮
            if (hideUpdateBtn) {
                // Applied after the success branch, so hideUpdateBtn overrides the bottom bar and
                // add button that branch may have shown.
                findViewById<LinearLayout>(R.id.site_contact_edit_bottom_layout).visibility = View.GONE
                showAddBtn(false)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every options item, including the action bar home arrow, leads to the same exit
        // confirmation and counts as handled.
        onBackClick()
        return true
    }

    private fun onBackClick() {
        // Leaving needs a confirmation; "continue editing" only closes the dialog.
        alert("请确认是否继续编辑！", "提示") {
            positiveButton("继续编辑") {

            }
            negativeButton("退出") {
                // activityFinish from the base class runs before finish, and unsaved edits are
                // dropped.
                activityFinish()
                finish()
            }
        }.show().getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.button_grey))

    }

    /**
     * The hardware back key opens the same exit confirmation as the nav back button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick()
        }
        return false
    }
}
