/*
 * Shows and edits one user's permissions on a site: a role tile (purview), a three-level
 * jurisdiction choice (A/B/C), a video allow/deny switch and an optional per-partition list.
 * initViews reads three JSON beans from the intent extras. userItem's own levels decide which
 * choices are enabled, selUserItem is the record that every tap writes into, and siteItem supplies
 * the site fields sent to the server. Each tap stores a value on selUserItem and then calls a
 * refresh method that restyles the buttons from the bean and from each button's isEnabled. The add
 * and update buttons check partition rules, confirm in a dialog and post selUserItem through
 * OkHttpClientUtil; all three network callbacks end in refreshUI.
 */
package com.minovan.contact.ui.sitepurview

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.bean.PartitionJurisdictionBean
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SitePurviewBean
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.StringUtils
import com.minovan.contact.widget.ClearEditText
import org.json.JSONArray
import org.json.JSONObject

class SitePurviewDetailActivity : BaseBlueNavActivity() {
    /**
     * Its purview, jurisdiction, videoJurisdiction and partitionList only set limits on what can
     * be chosen here; none of its fields are sent in the add, update or delete calls.
     */
    private var userItem: SitePurviewBean? = null
    /**
     * The record being edited; taps write purview, jurisdiction and videoJurisdiction into it, and
     * the add and update calls read all their user fields from it.
     */
    private var selUserItem: SitePurviewBean? = null
    private var siteItem: SiteBean? = null
    /**
     * True only when the "editMode" extra is "1"; it picks the edit or add layouts and decides
     * whether the partition list is edited in place.
     */
    private var editMode = false
    private var partitionAdapter: PartitionJurisdictionAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_purview_detail)
        initViews()
    }

    override fun initViews() {
        super.initViews()
        this.findViewById<ConstraintLayout>(R.id.purview_detail_layout)?.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
        val args = intent.extras
        // A missing extra, or missing extras as a whole, turns into the text "null" through
        // toString(), which Gson parses to a null bean rather than throwing.
        userItem = args?.get("userItem").toString().let {
            Gson().fromJson(it, SitePurviewBean::class.java)
        }
        selUserItem = args?.get("selUserItem").toString().let {
            Gson().fromJson(it, SitePurviewBean::class.java)
        }
        siteItem = args?.get("site").toString().let {
            Gson().fromJson(it, SiteBean::class.java)
        }
        // Any other value, including the "null" text produced by a missing extra, means add mode.
        editMode = args?.get("editMode").toString() == "1"

        this.findViewById<TextView>(R.id.purview_detail_header_site_name_tv).text = this.siteItem?.siteName
            ?: "--"
        this.findViewById<TextView>(R.id.purview_detail_header_site_no_tv).text =
            "物件编号: ${this.siteItem?.siteNo ?: "--"}"
        // Edit mode shows the name as fixed text and shows the update/delete button group in place
        // of the add button group.
        if (this.editMode) {
            this.showBlueNav(this.resources.getString(R.string.purview_title_edit))
            this.findViewById<ConstraintLayout>(R.id.purview_detail_edit_layout).visibility = View.VISIBLE
            this.findViewById<ConstraintLayout>(R.id.purview_detail_add_layout).visibility = View.INVISIBLE
            this.findViewById<ConstraintLayout>(R.id.purview_detail_btn_edit_layout).visibility =
                View.VISIBLE
            this.findViewById<ConstraintLayout>(R.id.purview_detail_btn_add_layout).visibility = View.INVISIBLE

            this.findViewById<TextView>(R.id.purview_detail_user_name_tv).text =
                this.selUserItem?.userName
        } else {
            this.showBlueNav(this.resources.getString(R.string.purview_title_add))

            // With no user name to show, the add layout offers an editable name field, pre-filled
            // with the mobile number.
            if (this.selUserItem?.userName.isNullOrEmpty()) {
                this.findViewById<ConstraintLayout>(R.id.purview_detail_edit_layout).visibility =
                    View.INVISIBLE
                this.findViewById<ConstraintLayout>(R.id.purview_detail_add_layout).visibility = View.VISIBLE

                this.findViewById<ClearEditText>(R.id.purview_detail_user_name).setText(this.selUserItem?.mobile)
            } else {
                this.findViewById<ConstraintLayout>(R.id.purview_detail_edit_layout).visibility = View.VISIBLE
                this.findViewById<ConstraintLayout>(R.id.purview_detail_add_layout).visibility =
                    View.INVISIBLE

                this.findViewById<TextView>(R.id.purview_detail_user_name_tv).text =
                    this.selUserItem?.userName
            }

            this.findViewById<ConstraintLayout>(R.id.purview_detail_btn_edit_layout).visibility = View.INVISIBLE
            this.findViewById<ConstraintLayout>(R.id.purview_detail_btn_add_layout).visibility = View.VISIBLE

            // Add mode always overwrites the incoming values with purview "3", jurisdiction "C"
            // and video "0" before the refresh calls below draw them.
            this.selUserItem?.purview = "3"
            this.selUserItem?.jurisdiction = "C"
            this.selUserItem?.videoJurisdiction = "0"
        }

        this.findViewById<TextView>(R.id.purview_detail_nick_name_tv).text =
            "昵称: ${this.selUserItem?.appUserName ?: "--"}"
        this.findViewById<TextView>(R.id.purview_detail_tel_tv).text =
            "Tel: ${this.selUserItem?.mobile ?: "--"}"

        // The watcher only logs and copies nothing into selUserItem; the field's text is read only
        // when the add button is tapped.
        this.findViewById<ClearEditText>(R.id.purview_detail_user_name).addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    Log.d("SitePurviewSearchActivity", "onTextChanged")
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    Log.d("SitePurviewSearchActivity", "beforeTextChanged")
                }

                override fun afterTextChanged(s: Editable) {
                    Log.d("Home", "afterTextChanged")
                }
            }
        )

        // The role tiles are gated by userItem's purview: "1" enables both tiles, "2" disables the
        // manager tile and greys its icon, and any other value leaves both tiles in their
        // layout-file state.
        val siteType = this.userItem?.purview.orEmpty()

        if (siteType == "1") {
            this.findViewById<ConstraintLayout>(R.id.purview_detail_purview_mgr_layout).isEnabled =
                true
            this.findViewById<ConstraintLayout>(R.id.purview_detail_purview_user_layout).isEnabled =
                true
        } else if (siteType == "2") {
            this.findViewById<ConstraintLayout>(R.id.purview_detail_purview_mgr_layout).isEnabled =
                false
            this.findViewById<ConstraintLayout>(R.id.purview_detail_purview_user_layout).isEnabled =
                true
            this.findViewById<ImageView>(R.id.purview_detail_purview_mgr_im).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_purview_icon_mgr_disable
                )
            )
        }

        // This must run after the isEnabled settings above, because for purview "3" it reads the
        // manager layout's isEnabled to choose between the normal and greyed icon.
        this.refreshPurviewBtns()

        // Allow is enabled only when userItem itself has video "1"; deny stays enabled in both
        // branches. This has to happen before refreshVideoJurisdictionBtns, since
        // setJurisdictionBtnUI styles each button by its isEnabled.
        val videoPermission = this.userItem?.videoJurisdiction.orEmpty()
        if (videoPermission == "1") {
            this.findViewById<Button>(R.id.purview_detail_video_allow_btn).isEnabled = true
            this.findViewById<Button>(R.id.purview_detail_video_deny_btn).isEnabled = true
        } else {
            this.findViewById<Button>(R.id.purview_detail_video_allow_btn).isEnabled = false
            this.findViewById<Button>(R.id.purview_detail_video_deny_btn).isEnabled = true
        }
        this.refreshJurisdictionBtns()
        this.refreshVideoJurisdictionBtns()
        // initPartitionList must come before validation, which reads partitionAdapter. Validation
        // then sets the jurisdiction buttons' isEnabled and redraws them, replacing the drawing
        // done two lines above.
        this.initPartitionList()
        this.validatePartitionJurisdictions()

        // "3" is the user role and "2" is the manager role; a layout disabled above does not
        // deliver these clicks.
        this.findViewById<ConstraintLayout>(R.id.purview_detail_purview_user_layout)
            .setOnClickListener {
                this.setPurviewBtnWithStatus("3")
            }
        this.findViewById<ConstraintLayout>(R.id.purview_detail_purview_mgr_layout).setOnClickListener {
            this.setPurviewBtnWithStatus("2")
        }
        // Jurisdiction taps go through toggleJurisdiction so partition validation reruns after
        // every change.
        this.findViewById<Button>(R.id.purview_detail_jurisdiction_low_btn).setOnClickListener {
            toggleJurisdiction("C")
        }
        this.findViewById<Button>(R.id.purview_detail_jurisdiction_high_btn).setOnClickListener {
            toggleJurisdiction("B")
        }
        this.findViewById<Button>(R.id.purview_detail_jurisdiction_admin_btn)
            .setOnClickListener {
                toggleJurisdiction("A")
            }
        this.findViewById<Button>(R.id.purview_detail_video_allow_btn).setOnClickListener {
            setVideoJurisdictionBtnWithStatus("1")
        }
        this.findViewById<Button>(R.id.purview_detail_video_deny_btn).setOnClickListener {
            setVideoJurisdictionBtnWithStatus("0")
        }
        // The name is resolved and checked first and the partition rule second; either failure
        // shows a toast and stops here. addUserAPI runs only from the dialog's positive button.
        this.findViewById<Button>(R.id.purview_detail_add_btn).setOnClickListener {
            val userName = resolveAddUserNameOrToast() ?: return@setOnClickListener
            if (!canSaveWithPartitionRules()) return@setOnClickListener
            AlertDialog.Builder(this)
                .setMessage("确定新增该用户的权限？")
                .setPositiveButton(this.resources.getString(R.string.confirm)) { _, _ ->
                    addUserAPI(userName)
                }
                .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                .create().show()
        }
        // The partition rule is checked here before the dialog, and again inside updateUserAPI
        // after the user confirms.
        this.findViewById<Button>(R.id.purview_detail_update_btn).setOnClickListener {
            if (!canSaveWithPartitionRules()) return@setOnClickListener
            AlertDialog.Builder(this)
                .setMessage("确定修改该用户的权限？")
                .setPositiveButton(this.resources.getString(R.string.confirm)) { _, _ ->
                    updateUserAPI()
                }
                .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                .create().show()
        }
        // Delete asks only for confirmation; no partition or name checks apply.
        this.findViewById<Button>(R.id.purview_detail_delete_btn).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("确定删除该用户的权限？")
                .setPositiveButton("确定") { _, _ ->
                    deleteUserAPI()
                }
                .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                .create().show()
        }
    }

    /**
     * Stores the role with no check of the tiles' enabled state; the listeners are the only
     * callers.
     */
    private fun setPurviewBtnWithStatus(type: String) {
        this.selUserItem?.purview = type
        this.refreshPurviewBtns()
    }

    /**
     * "2" selects the manager icon. "3" or empty selects the user icon and draws the manager icon
     * normal or greyed according to its layout's isEnabled. Any other value, such as "1", leaves
     * both icons unchanged.
     */
    private fun refreshPurviewBtns() {
        val purviewType = this.selUserItem?.purview.orEmpty()
        if (purviewType == "2") {
            this.findViewById<ImageView>(R.id.purview_detail_purview_mgr_im).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_purview_icon_mgr_sel)
            )
            this.findViewById<ImageView>(R.id.purview_detail_purview_user_im).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_purview_icon_user)
            )
        } else if (purviewType == "3" || purviewType.isEmpty()) {
            val managerEnabled = this.findViewById<ConstraintLayout>(R.id.purview_detail_purview_mgr_layout).isEnabled
            this.findViewById<ImageView>(R.id.purview_detail_purview_mgr_im).setImageDrawable(
                ContextCompat.getDrawable(this, if (managerEnabled) R.drawable.ic_purview_icon_mgr else R.drawable.ic_purview_icon_mgr_disable)
            )
            this.findViewById<ImageView>(R.id.purview_detail_purview_user_im).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_purview_icon_user_sel)
            )
        }
    }

    /**
     * Redraws the buttons and then revalidates; validation calls refreshJurisdictionBtns again, so
     * the final styling reflects the buttons' new enabled states.
     */
    private fun toggleJurisdiction(status: String) {
        this.selUserItem?.jurisdiction = status
        this.refreshJurisdictionBtns()
        this.validatePartitionJurisdictions()
    }

    private fun setVideoJurisdictionBtnWithStatus(status: String) {
        this.selUserItem?.videoJurisdiction = status
        this.refreshVideoJurisdictionBtns()
    }

    /**
     * When the bean holds "A", "B" or "C", exactly one button is drawn selected; an empty or other
     * value leaves all three unselected.
     */
    private fun refreshJurisdictionBtns() {
        val jurisdiction = this.selUserItem?.jurisdiction.orEmpty()

        this.setJurisdictionBtnUI(
            this.findViewById<Button>(R.id.purview_detail_jurisdiction_low_btn),
            jurisdiction == "C"
        )
        this.setJurisdictionBtnUI(
            this.findViewById<Button>(R.id.purview_detail_jurisdiction_high_btn),
            jurisdiction == "B"
        )
        this.setJurisdictionBtnUI(
            this.findViewById<Button>(R.id.purview_detail_jurisdiction_admin_btn),
            jurisdiction == "A"
        )
    }

    private fun refreshVideoJurisdictionBtns() {
        val videoPermission = this.selUserItem?.videoJurisdiction.orEmpty()
        this.setJurisdictionBtnUI(
            this.findViewById<Button>(R.id.purview_detail_video_allow_btn),
            videoPermission == "1"
        )
        this.setJurisdictionBtnUI(
            this.findViewById<Button>(R.id.purview_detail_video_deny_btn),
            videoPermission == "0"
        )
    }

    /**
     * Four styles: an enabled button gets the selected background with white text or the normal
     * background with dark text. A disabled one keeps the selected background if it is the chosen
     * value, so a stored level stays visible, otherwise the disabled background, with grey text
     * either way.
     */
    private fun setJurisdictionBtnUI(btn: Button, sel: Boolean) {
        if (btn.isEnabled) {
            if (sel) {
                btn.background =
                    ContextCompat.getDrawable(this, R.drawable.bg_site_jurisdiction_btn_sel)
                btn.setTextColor(Color.parseColor("#FFFFFFFF"))
            } else {
                btn.background =
                    ContextCompat.getDrawable(this, R.drawable.bg_site_jurisdiction_btn_normal)
                btn.setTextColor(Color.parseColor("#E0000000"))
            }
        } else {
            if (sel) {
                btn.background =
                    ContextCompat.getDrawable(this, R.drawable.bg_site_jurisdiction_btn_sel)
            } else {
                btn.background =
                    ContextCompat.getDrawable(this, R.drawable.bg_site_jurisdiction_btn_disable)
            }
            btn.setTextColor(Color.parseColor("#FF6F6F6F"))
        }
    }

    /**
     * With no partitions on selUserItem, the whole section is hidden and no adapter is created.
     * Later partition checks then see a null adapter.
     */
    private fun initPartitionList() {
        val userPartitionList = this.selUserItem?.partitionList
        if (userPartitionList.isNullOrEmpty()) {
            this.findViewById<ConstraintLayout>(R.id.purview_detail_partition_layout).visibility =
                View.GONE
            return
        }
        this.findViewById<ConstraintLayout>(R.id.purview_detail_partition_layout).visibility =
            View.VISIBLE
        this.findViewById<RecyclerView>(R.id.purview_detail_partition_list).layoutManager =
            LinearLayoutManager(this)

        // In edit mode the adapter works on selUserItem's own list object. In add mode a list made
        // from it.copy() of each item replaces selUserItem.partitionList and is handed to the
        // adapter, so both still share one list.
        val activePartitionList =
            if (editMode) {
                userPartitionList as MutableList<PartitionJurisdictionBean>
            } else {
                userPartitionList.map { it.copy() }.toMutableList().also {
                    this.selUserItem?.partitionList = it
                }
            }
        // The list of allowed choices comes from userItem's partitions first, then from the site's
        // partitions, and is null when both are empty.
        val allowedPartitionList = when {
            !this.userItem?.partitionList.isNullOrEmpty() -> {
                this.userItem?.partitionList?.map { it.copy() }
            }
            !this.siteItem?.sitePartitionList.isNullOrEmpty() -> {
                this.siteItem?.sitePartitionList?.map { it.copy() }
            }
            else -> null
        }

        // The trailing lambda reruns validatePartitionJurisdictions whenever the adapter invokes
        // it.
        this.partitionAdapter =
                PartitionJurisdictionAdapter(
                        activePartitionList,
                        editMode,
                        allowedPartitionList
                ) { validatePartitionJurisdictions() }
        this.findViewById<RecyclerView>(R.id.purview_detail_partition_list).adapter =
                this.partitionAdapter
    }

    /**
     * The lowest weight among partitions with a non-empty jurisdiction becomes the cap; null and
     * empty entries are skipped. If every entry is skipped, the cap stays Int.MAX_VALUE, the same
     * as having no partitions.
     */
    private fun validatePartitionJurisdictions() {
        val partitions = this.partitionAdapter?.partitionList
        if (partitions.isNullOrEmpty()) {
            applySiteJurisdictionButtonConstraints(Int.MAX_VALUE)
            return
        }
        val siteWeight = jurisdictionWeight(this.selUserItem?.jurisdiction.orEmpty())
        var minPartitionWeight = Int.MAX_VALUE
        partitions.forEach { partition ->
            val jurisdiction = partition.jurisdiction ?: return@forEach
            if (jurisdiction.isEmpty()) return@forEach
            val weight = jurisdictionWeight(jurisdiction)
            if (weight < minPartitionWeight) minPartitionWeight = weight
        }
        applySiteJurisdictionButtonConstraints(minPartitionWeight)
    }

    /**
     * Unknown or empty values weigh 0, so a partition holding one becomes the minimum and a cap of
     * 0 disables all three buttons.
     */
    private fun jurisdictionWeight(value: String): Int = when (value) {
        "A" -> 3
        "B" -> 2
        "C" -> 1
        else -> 0
    }

    /**
     * The ceiling comes from userItem's jurisdiction, not selUserItem's. For example, userItem "A"
     * (3) with partitions at B and C gives a minimum of 1, so min(3, 1) = 1 and only the low
     * button stays enabled. Disabling a button does not change selUserItem.jurisdiction.
     */
    private fun applySiteJurisdictionButtonConstraints(minPartitionWeight: Int) {
        val siteWeight = jurisdictionWeight(this.userItem?.jurisdiction.orEmpty())
        val maxAllowedWeight =
            if (minPartitionWeight == Int.MAX_VALUE) siteWeight else minOf(siteWeight, minPartitionWeight)
        this.findViewById<Button>(R.id.purview_detail_jurisdiction_admin_btn).isEnabled =
            maxAllowedWeight >= 3
        this.findViewById<Button>(R.id.purview_detail_jurisdiction_high_btn).isEnabled =
            maxAllowedWeight >= 2
        this.findViewById<Button>(R.id.purview_detail_jurisdiction_low_btn).isEnabled =
            maxAllowedWeight >= 1

        // The redraw is needed because setJurisdictionBtnUI picks colours from the isEnabled
        // values just set.
        this.refreshJurisdictionBtns()
    }

    /**
     * Blocks saving when the chosen site level is higher than the lowest partition level. For
     * example, chosen "B" (2) with partitions at "C" and "A" gives 2 > 1, so it toasts and returns
     * false. A missing adapter, an empty list or partitions with no levels all pass.
     */
    private fun canSaveWithPartitionRules(): Boolean {
        val selectedSiteWeight =
            jurisdictionWeight(this.selUserItem?.jurisdiction.orEmpty())
        val partitions = this.partitionAdapter?.partitionList ?: return true
        var minPartitionWeight = Int.MAX_VALUE
        for (partition in partitions) {
            val jurisdiction = partition.jurisdiction ?: continue
            if (jurisdiction.isEmpty()) continue
            val weight = jurisdictionWeight(jurisdiction)
            if (weight < minPartitionWeight) {
                minPartitionWeight = weight
            }
        }
        // No partition has a usable level, so there is nothing to compare against.
        if (minPartitionWeight == Int.MAX_VALUE) return true
        if (selectedSiteWeight > minPartitionWeight) {
            Toast.makeText(
                this,
                "物件布撤防权限不能高于分区最小权限",
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        return true
    }

    /**
     * An empty name returns before the spinner is shown. Otherwise the spinner stays visible until
     * refreshUI hides it from either callback.
     */
    private fun addUserAPI(userName: String) {
        if (userName.isEmpty()) return
        this.findViewById<ProgressBar>(R.id.purview_detail_loading_progress).visibility =
            View.VISIBLE

        val partitionListJson = buildPartitionListJson()
        OkHttpClientUtil.addSiteUser(
            this,
            userName,
            this.siteItem?.siteId.orEmpty(),
            this.siteItem?.siteName.orEmpty(),
            this.siteItem?.siteNo.orEmpty(),
            this.selUserItem?.appId.orEmpty(),
            this.selUserItem?.purview.orEmpty(),
            this.selUserItem?.jurisdiction.orEmpty(),
            this.selUserItem?.videoJurisdiction ?: "0",
            this.selUserItem?.mobile.orEmpty(),
            partitionListJson,
            object : NetworkCallback {
                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    Log.d("POST", "onNetworkFail: $msg")
                    this@SitePurviewDetailActivity.refreshUI(msg, false)
                }

                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    this@SitePurviewDetailActivity.refreshUI("操作成功", true)
                }
            })
    }

    /**
     * Reads the name from the bean unless it is empty or the add field is showing; in those cases
     * the field's text wins. It returns null after a toast when the name is empty or fails
     * StringUtils.isValidUserName.
     */
    private fun resolveAddUserNameOrToast(): String? {
        var userName = this.selUserItem?.userName.orEmpty()
        if (userName.isEmpty() ||
            this.findViewById<ConstraintLayout>(R.id.purview_detail_add_layout).visibility == View.VISIBLE
        ) {
            userName = this.findViewById<ClearEditText>(R.id.purview_detail_user_name).text.toString()
        }
        if (userName.isEmpty()) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_LONG).show()
            return null
        }
        if (!StringUtils.isValidUserName(userName)) {
            Toast.makeText(
                this,
                "用户名为英文、数字、中划线、下划线或@的6-50位组合",
                Toast.LENGTH_LONG
            ).show()
            return null
        }
        // The checked name is stored on the bean; while the text field is shown, a later tap still
        // reads it.
        this.selUserItem?.userName = userName
        return userName
    }

    /**
     * Sends the same fields as addUserAPI except the user name.
     */
    private fun updateUserAPI() {
        if (!canSaveWithPartitionRules()) return
        this.findViewById<ProgressBar>(R.id.purview_detail_loading_progress).visibility =
            View.VISIBLE

        val partitionListJson = buildPartitionListJson()
        OkHttpClientUtil.updateSiteUser(
            this,
            this.siteItem?.siteId.orEmpty(),
            this.siteItem?.siteName.orEmpty(),
            this.siteItem?.siteNo.orEmpty(),
            this.selUserItem?.appId.orEmpty(),
            this.selUserItem?.purview.orEmpty(),
            this.selUserItem?.jurisdiction.orEmpty(),
            this.selUserItem?.videoJurisdiction ?: "0",
            this.selUserItem?.mobile.orEmpty(),
            partitionListJson,
            object : NetworkCallback {
                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    Log.d("POST", "onNetworkFail: $msg")
                    this@SitePurviewDetailActivity.refreshUI(msg, false)
                }

                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    this@SitePurviewDetailActivity.refreshUI("操作成功", true)
                }
            })
    }

    /**
     * Only the site id and the user's appId are sent; either one goes as an empty string when
     * missing.
     */
    private fun deleteUserAPI() {
        this.findViewById<ProgressBar>(R.id.purview_detail_loading_progress).visibility =
            View.VISIBLE
        val siteId = this.siteItem?.siteId.orEmpty()
        val appId = this.selUserItem?.appId.orEmpty()
        OkHttpClientUtil.deleteSiteUser(
            this,
            siteId,
            appId,
            object : NetworkCallback {
                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    Log.d("POST", "onNetworkFail: $msg")
                    this@SitePurviewDetailActivity.refreshUI(msg, false)
                }

                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    this@SitePurviewDetailActivity.refreshUI("操作成功", true)
                }
            })
    }

    /**
     * All view and Toast work is posted with runOnUiThread so it lands on the main thread
     * whichever thread calls back. An empty msg shows no toast, and only the success callbacks
     * pass true to leave the screen through autoPopView.
     */
    fun refreshUI(msg: String, needPopBack: Boolean) {
        this.runOnUiThread {
            this.findViewById<ProgressBar>(R.id.purview_detail_loading_progress).visibility =
                View.INVISIBLE
            if (msg.isNotEmpty()) {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
            if (needPopBack) this.autoPopView()
        }
    }

    /**
     * Serialises the adapter's current list, so the edits made in the list are what gets sent. A
     * null or empty list gives "[]", and any exception while building is logged and also gives
     * "[]".
     */
    private fun buildPartitionListJson(): String {
        val partitions = this.partitionAdapter?.partitionList
        if (partitions.isNullOrEmpty()) return "[]"
        return try {
            val array = JSONArray()
            partitions.forEach { partition ->
                val id = partition.id
                val partitionId = partition.partitionId ?: partition.id
                val jurisdiction = partition.jurisdiction
                val item = JSONObject().apply {
                    if (!id.isNullOrEmpty()) put("id", id)
                    if (!partitionId.isNullOrEmpty()) put("partitionId", partitionId)
                    put("partitionNumber", partition.partitionNumber ?: "")
                    put("partitionName", partition.partitionName ?: "")
                    put("siteNo", partition.siteNo ?: "")
                    put("jurisdiction", jurisdiction ?: "")
                }
                array.put(item)
            }
            if (array.length() == 0) "[]" else array.toString()
        } catch (e: Exception) {
            android.util.Log.e("SitePurviewDetail", "构建分区权限JSON失败", e)
            "[]"
        }
    }

    /**
     * Every menu item, including the toolbar's up button, simply finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
