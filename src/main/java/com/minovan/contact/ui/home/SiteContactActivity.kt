/*
 * Shows a site's contacts in preview or edit mode, chosen by the previewMode extra, and reloads
 * them from the server when the screen resumes. The site arrives as JSON in the site extra and is
 * passed on as JSON to the next screens. In preview mode the nav button opens
 * SiteContactEditActivity in edit mode. In edit mode it opens SiteContactDetailActivity, and a row
 * tap opens the same screen for that contact. The nav icon and row taps depend on the site's
 * canEditContact.
 */
package com.minovan.contact.ui.home

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SiteContactBean
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import kotlinx.android.synthetic.main.activity_site_contact.*
import org.json.JSONObject

class SiteContactActivity : BaseBlueNavActivity() {


    private var items = ArrayList<SiteContactBean>()
    private var adapter: SiteContactAdapter?= null
    private var total = 0
    private var siteItem: SiteBean? = null
    /**
     * Defaults to preview until initViews reads the extra.
     */
    private var previewMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_contact)
        initViews()
    }

    override fun onResume() {
        super.onResume()

        // Reloads each time the screen comes back, such as after an edit screen closes, so changes
        // made there show up.
        if (siteItem != null) {
            loadDataAPI()
        }

    }

    override fun initViews() {
        super.initViews()

        val curContext = this
        val intent = getIntent()
        // Without extras, initViews stops here: no adapter, no title and no load, and onResume
        // loads nothing because siteItem stays null.
        val extras = intent.extras ?: return
        // The extra must be a String. "1" means preview and anything else means edit; a missing
        // key makes the cast throw.
        previewMode =  (extras?.get("previewMode") as String).equals("1")

        val site = extras?.get("site") as String
        val typetoken = object : TypeToken<SiteBean>(){}.type
        siteItem = Gson().fromJson(site, typetoken)
        // For example, name "A" and number "12" give "A(12)".
        val siteNameTitle = "${siteItem?.siteName ?: ""}(${siteItem?.siteNo ?: ""})"
        val header_site_name = findViewById<TextView>(R.id.site_contact_header_site_name_tv)
        header_site_name.text = siteNameTitle


        if (previewMode) {
            val title = resources.getString(R.string.site_contact_list)
            if (siteItem?.canEditContact() == true)
                showBlueNav(title, R.drawable.ic_contact_edit)
            else
                showBlueNav(title)
        } else {
            val title = resources.getString(R.string.site_contact_edit)
            if (siteItem?.canEditContact() == true)
                showBlueNav(title, R.drawable.add_img)
            else
                showBlueNav(title)
        }

        // The adapter shares the items list, so loadDataAPI refills it in place and only a
        // notifyDataSetChanged is needed.
        adapter = SiteContactAdapter().apply {
            this.items = this@SiteContactActivity.items
        }
        adapter?.previewMode = previewMode
        adapter!!.setOnItemClickListener(object : SiteContactAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, option: Int) {
                if (!previewMode) {
                    val siteIt = siteItem
                    if (siteIt != null) {
                        if (siteIt.canEditContact()) {
                            val item = items[position]
                            val intent = Intent(curContext, SiteContactDetailActivity::class.java)
                            // The whole list is sent along with the tapped contact, each as JSON.
                            intent.putExtra("contactList", Gson().toJson(items))
                            intent.putExtra("contact", Gson().toJson(item))
                            intent.putExtra("site", Gson().toJson(siteItem))
                            startActivity(intent)
                        }
                    }
                }
            }
        })
        site_contact_list_view.setAdapter(adapter)

        site_contact_list_view.layoutManager = LinearLayoutManager(this)
        loadDataAPI()

    }

    override fun activityRightBtnClick() {
        if (previewMode) {
            val intent = Intent(this, SiteContactEditActivity::class.java)
            intent.putExtra("previewMode", "0")
            intent.putExtra("site", Gson().toJson(siteItem))
            startActivity(intent)
        } else {
            val intent = Intent(this, SiteContactDetailActivity::class.java)
            intent.putExtra("contactList", Gson().toJson(items))
            intent.putExtra("site", Gson().toJson(siteItem))
            startActivity(intent)
        }
    }

    /**
     * Shows the spinner and requests the contacts for siteNo. On failure the message becomes a
     * toast and the old rows stay; on success the rows are replaced.
     */
    private fun loadDataAPI() {
        site_contact_loading_progress.visibility = View.VISIBLE
        val siteNo = siteItem?.siteNo ?: ""
        OkHttpClientUtil.getSiteContactList(this, siteNo, object: NetworkCallback {
                            override fun onNetworkFail(
                                url: String,
                                msg: String,
                                code: Int
                            ) {
                                Log.d("GET", "onNetworkFail: " + msg)
                                refreshUI(msg)
                            }

                            override fun onNetworkSuccess(url: String, data: JSONObject) {

                                total = data.optInt("totalCount")
                                val values = data.optString("list")
                                val typetoken = object : TypeToken<ArrayList<SiteContactBean>>(){}.type
                                // If "list" is absent optString returns an empty string, for which
                                // Gson gives null, which is then treated as an empty list.
                                val contact = Gson().fromJson<ArrayList<SiteContactBean>>(values, typetoken)
                                // Cleared only after parsing, so a parse failure keeps the
                                // previous rows.
                                // the list the adapter shows changes on the UI thread only, as RecyclerView asks
                                runOnUiThread {
                                    items.clear()
                                    items.addAll(contact ?: ArrayList())

                                    refreshUI("")
                                }
                            }
        })

    }

    /**
     * An empty msg means success: the empty layout is toggled by item count and the adapter
     * refreshed. Otherwise only a toast is shown. The spinner hides in both cases.
     */
    fun refreshUI(msg: String){
        runOnUiThread {

            site_contact_loading_progress.visibility = View.INVISIBLE

            if (msg.isEmpty()) {

                if (items.size > 0) {
                    site_contact_list_empty_layout.visibility = View.INVISIBLE
                }
                else {
                    site_contact_list_empty_layout.visibility = View.VISIBLE
                }

                adapter?.notifyDataSetChanged()

            }
            else {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Any menu item, including the up button, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        finish()
        return true
    }



}
