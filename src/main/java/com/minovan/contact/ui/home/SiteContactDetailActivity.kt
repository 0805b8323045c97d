/*
 * Lets the user add, edit or delete one contact of a site, taking the site, the site's contact
 * list and, for editing, one contact with its position as JSON extras. If the "contact" extra is
 * missing or empty, the add layout is shown. Otherwise the update layout is shown with the form
 * filled in. Add and update first run checkDataValid. Each action, delete included, returns the
 * index through setResult with code 1 (add), 2 (update) or 3 (delete) and then finishes. The
 * duplicate check reads the shared fields contactList, updateMode and index, so onCreate must have
 * set them first.
 */
package com.minovan.contact.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SiteContactBean
import com.minovan.contact.util.StringUtils
import com.minovan.contact.widget.ClearEditText

import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import org.jetbrains.anko.alert

class SiteContactDetailActivity : BaseBlueNavActivity() {
    private var siteItem: SiteBean? = null
    /**
     * Stays null when the "contactList" extra is empty, which the index generator and the
     * duplicate check treat as no contacts.
     */
    private var contactList: List<SiteContactBean>? = null
    private var contactItem: SiteContactBean? = null
    /**
     * True when editing. It exempts the contact's own list entry from the duplicate check.
     */
    private var updateMode = true
    /**
     * Position of the edited contact in contactList. It stays -1 in add mode, and every result
     * intent carries it.
     */
    var index: Int = -1
    /**
     * Exclusive bound for the generated id: if the last id is "99", the next would be 100, so the
     * field is left empty.
     */
    private val contactIdMax = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_contact_detail)

        val bundle = intent.extras
        if (bundle != null) {
            val item = bundle.get("site") as String
            // The site's siteNo is copied into newly added contacts and shown in the header with
            // its name.
            this.siteItem = Gson().fromJson(item, object : TypeToken<SiteBean?>() {}.type)
            val siteNameText = "${this.siteItem?.siteName ?: ""}(${this.siteItem?.siteNo ?: ""})"
            findViewById<TextView>(R.id.site_contact_detail_header_site_name_tv).text = siteNameText

            val item2 = bundle.get("contactList") as String
            if (item2.isNotEmpty()) {
                contactList = Gson().fromJson(item2, object : TypeToken<List<SiteContactBean>>() {}.type)
            }

            val item3 = bundle.get("contact") as String?
            if (item3.isNullOrEmpty()) {
                updateMode = false
                val addTitle = resources.getString(R.string.site_contact_detail_add)
                showBlueNav(addTitle)
                findViewById<LinearLayout>(R.id.site_contact_add_layout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.site_contact_udpate_layout).visibility = View.GONE

                // Runs after contactList is parsed, since the next id is derived from it.
                autoSetNewIndex()
            } else {
                updateMode = true
                // The caller must supply an Int "index" extra in edit mode.
                index = bundle.get("index") as Int

                // This parsed object is kept and modified on update, so fields not on the form
                // keep their received values.
                this.contactItem = Gson().fromJson(item3, object : TypeToken<SiteContactBean?>() {}.type) as SiteContactBean
                val editTitle = resources.getString(R.string.site_contact_detail_edit)
                showBlueNav(editTitle)
                findViewById<LinearLayout>(R.id.site_contact_add_layout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.site_contact_udpate_layout).visibility = View.VISIBLE

                val contactId = this.contactItem?.contactId ?: ""
                val contactName = this.contactItem?.contactName ?: ""
                val contactTel = this.contactItem?.contactTel ?: ""
                val contactTel1 = this.contactItem?.contactTel1 ?: ""
                findViewById<ClearEditText>(R.id.site_contact_index_tv).setText(contactId)
                findViewById<ClearEditText>(R.id.site_contact_name_tv).setText(contactName)
                findViewById<ClearEditText>(R.id.site_contact_tel1_tv).setText(contactTel)
                findViewById<ClearEditText>(R.id.site_contact_tel2_tv).setText(contactTel1)
            }
        }

        findViewById<Button>(R.id.site_contact_add_btn).setOnClickListener {
            clickAddBtn()
        }
        findViewById<Button>(R.id.site_contact_del_btn).setOnClickListener {
            clickDelBtn()
        }
        findViewById<Button>(R.id.site_contact_update_btn).setOnClickListener {
            clickUpdateBtn()
        }

        // Leaving the id field strips a leading zero so the user sees the normalised value.
        findViewById<ClearEditText>(R.id.site_contact_index_tv).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                trimContactId()
            }
        }
    }

    /**
     * Removes one leading zero only: "05" becomes "5" and "007" becomes "07". A lone "0" is kept,
     * which checkDataValid rejects on its own.
     */
    private fun trimContactId() {
        val contactIndex = findViewById<ClearEditText>(R.id.site_contact_index_tv).text.toString()
        if (contactIndex.length > 1 && contactIndex.first().toString() == "0") {
            val newIndex = contactIndex.substring(1)
            findViewById<ClearEditText>(R.id.site_contact_index_tv).setText(newIndex)
        }
    }

    /**
     * 自动生成新的联系人序号
     */
    private fun autoSetNewIndex() {
        // The new id is one more than the last contact's id, not the largest: a last id of "7"
        // fills in "8".
        if (contactList.isNullOrEmpty()) {
            findViewById<ClearEditText>(R.id.site_contact_index_tv).setText("1")
        } else {
            contactList?.last()?.let {
                var contactIndex: Int = it.contactId?.toIntOrNull() ?: -1
                contactIndex++
                if (contactIndex < contactIdMax) {
                    findViewById<ClearEditText>(R.id.site_contact_index_tv).setText(contactIndex.toString())
                }
            }
        }
    }

    /**
     * An empty msg means success: the activity shows a toast and closes. Any other msg is shown as
     * a toast, and the screen stays open.
     */
    fun refreshUI(msg:String) {
        runOnUiThread {
            findViewById<LinearLayout>(R.id.site_contact_detail_loading_layout).visibility = View.GONE

            if (msg.isEmpty()) {
                Toast.makeText(this, "操作成功", Toast.LENGTH_LONG).show()
                // Schedules a one-shot task with delay 0, so finish() runs at once on the timer
                // thread.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        this@SiteContactDetailActivity.finish()
                    }
                }, 0)
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Every menu item, including the navigation arrow, closes the screen without setting a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    /**
     * Returns the message of the first rule that fails, or "" when all pass. Both button handlers
     * treat "" as valid. The id is trimmed first, so "05" is checked as "5".
     */
    private fun checkDataValid(): String {
        trimContactId()

        val contactIndex = findViewById<ClearEditText>(R.id.site_contact_index_tv).text.toString()
        if (contactIndex.isEmpty()) {
            return resources.getString(R.string.site_contact_index_input)
        }
        if (contactIndex == "0") {
            return "联系人序号范围1~99"
        }
        // The whole text must be one or two digits. "7" and "42" pass, while "123", "-5" and
        // "a5" fail. Together with the "0" check above, this enforces the 1~99 range.
        val pattern = Pattern.compile("^\\d{1,2}\$")
        val matcher = pattern.matcher(contactIndex)
        if (!matcher.find()) {
            return "联系人序号范围1~99"
        }
        // A duplicate is another list entry with the same id text. In update mode, the entry at
        // index is the contact itself, so keeping its own id passes. indexOf returns the first
        // equal element's position.
        if (contactList?.any { it.contactId == contactIndex && !(updateMode &&  contactList!!.indexOf(it) == index) } == true) {
            return "联系人序号不能重复"
        }

        val contactName = findViewById<ClearEditText>(R.id.site_contact_name_tv).text.toString()
        if (contactName.isEmpty()) {
            return resources.getString(R.string.site_contact_name_input)
        }
        // Counts UTF-16 chars, so five Chinese characters are allowed.
        if (contactName.length > 5) {
            return "联系人姓名最多5个字"
        }

        val tel1 = findViewById<ClearEditText>(R.id.site_contact_tel1_tv).text.toString()
        val tel2 = findViewById<ClearEditText>(R.id.site_contact_tel2_tv).text.toString()
        // At least one number is required. Each non-empty number must pass
        // StringUtils.isTelOrPhoneNum before the length limits are checked.
        if (tel1.isEmpty() && tel2.isEmpty()) {
            return resources.getString(R.string.site_contact_tel_input)
        }
        if (tel1.isNotEmpty() && !StringUtils.isTelOrPhoneNum(tel1)) {
            return "请输入正确的联系方式"
        }
        if (tel2.isNotEmpty() && !StringUtils.isTelOrPhoneNum(tel2)) {
            return "请输入正确的联系方式"
        }

        if (tel1.length > 32) {
            return "联系方式1最多32位"
        }
        if (tel2.length > 18) {
            return "联系方式2最多18位"
        }

        return ""
    }

    /**
     * 点击添加联系人按键
     */
    private fun clickAddBtn() {
        // Fields are re-read after validation because the check may have trimmed the id field.
        val message =  checkDataValid()
        if (message.isEmpty()) {
            val contactIndex = findViewById<ClearEditText>(R.id.site_contact_index_tv).text.toString()
            val contactName = findViewById<ClearEditText>(R.id.site_contact_name_tv).text.toString()
            val tel1 = findViewById<ClearEditText>(R.id.site_contact_tel1_tv).text.toString()
            val tel2 = findViewById<ClearEditText>(R.id.site_contact_tel2_tv).text.toString()
            // The first argument is passed as null, and siteNo is taken from the site received in
            // onCreate.
            val contact = SiteContactBean(null, siteItem?.siteNo, contactIndex, contactName, tel1, tel2)

            val result = Intent()
            result.putExtra("index", index)
            result.putExtra("contact", Gson().toJson(contact))
            // Code 1 marks an add, and index is still -1 here.
            setResult(1, result)

            finish()
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 点击删除联系人按键
     */
    private fun clickDelBtn() {
        // Only the confirm button sets result 3 with index and closes. Cancel only dismisses the
        // dialog and keeps the screen open.
        alert("确定删除联系人吗？(联系人删除后不能恢复)", "提示") {
            positiveButton("确定") {
                val result = Intent()
                result.putExtra("index", index)
                setResult(3, result)

                finish()
            }
            negativeButton("取消") {}
        }.show()
    }

    /**
     * 点击更新联系人按键
     */
    private fun clickUpdateBtn() {
        val message =  checkDataValid()
        if (message.isEmpty()) {
            val contactIndex = findViewById<ClearEditText>(R.id.site_contact_index_tv).text.toString()
            val contactName = findViewById<ClearEditText>(R.id.site_contact_name_tv).text.toString()
            val tel1 = findViewById<ClearEditText>(R.id.site_contact_tel1_tv).text.toString()
            val tel2 = findViewById<ClearEditText>(R.id.site_contact_tel2_tv).text.toString()
            // Writes into the received contact object so its JSON keeps any other fields. If
            // contactItem were null, the result would carry the JSON null.
            this.contactItem?.contactId = contactIndex
            this.contactItem?.contactName = contactName
            this.contactItem?.contactTel = tel1
            this.contactItem?.contactTel1 = tel2

            val result = Intent()
            result.putExtra("index", index)
            result.putExtra("contact", Gson().toJson(this.contactItem))
            // Code 2 marks an update of the entry at index.
            setResult(2, result)

            finish()
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }
}
