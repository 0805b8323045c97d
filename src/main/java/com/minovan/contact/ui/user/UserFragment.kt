/*
 * Shows the signed-in user's profile screen from values cached in SharedPrefs, links its menu rows
 * to other screens, and refreshes that cache from the network each time the fragment starts.
 * onCreateView installs a custom action bar layout through GodFinger.bar. onActivityCreated fills
 * the views and attaches click handlers. onStart sets the unread red point and calls loadDataAPI,
 * whose callback reaches refreshUI, which saves the parsed UserBean and runs initView again.
 * Camera scanning uses request code 5 for both the permission request and the ScanActivity result,
 * and shouldOpenScanPage carries the wish to scan across the permission prompt.
 */
package com.minovan.contact.ui.user

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseFragment
import com.minovan.contact.bean.UserBean
import com.minovan.contact.ui.agreement.AgreementActivity
import com.minovan.contact.ui.capture.PictureActivity
import com.minovan.contact.ui.dashboard.OrderListActivity
import com.minovan.contact.ui.feedback.FeedbackActivity
import com.minovan.contact.ui.help.HelpActivity
import com.minovan.contact.ui.home.SitePartHistoryActivity
import com.minovan.contact.ui.notifications.NotificationsActivity
import com.minovan.contact.ui.web.WebShowActivity
import com.minovan.contact.ui.web.WebType
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.Utils
import com.minovan.contact.widget.GodFinger

import org.json.JSONObject

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class UserFragment : BaseFragment(){
    /**
     * The single camera permission is used in three places: the hasPermissions check, the
     * permission request, and the permanently-denied check in onPermissionsDenied.
     */
    private val cameraPerms = arrayOf(android.Manifest.permission.CAMERA)
    /**
     * This flag is set only after showScanActivity asks for permission. onPermissionsGranted opens
     * the scan page only while the flag is true and clears it first, so one grant opens the page
     * at most once.
     */
    private var shouldOpenScanPage = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The custom bar layout is installed before the content view is inflated. onStart,
        // updateRedPointState and initEvent later look up views inside this custom view.
        val actionBar = GodFinger.bar
        actionBar?.setCustomView(R.layout.action_bar_user)
        actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        // A zero elevation removes the shadow between the action bar and the profile header.
        actionBar?.elevation = 0.0f

        return inflater.inflate(R.layout.user_layout, container, false)
    }


    override fun onStart() {
        super.onStart()

        // The red point uses INVISIBLE rather than GONE, so it keeps its space in the bar layout
        // and the icons beside it do not shift.
        val hadUnread = SharedPrefs.getNotificationHadUnread(requireContext())
        if (hadUnread){
            val actionBar = GodFinger.bar
            actionBar.customView.findViewById<View>(R.id.user_cycle_redpoint).visibility = View.VISIBLE
        }else{
            val actionBar = GodFinger.bar
            actionBar.customView.findViewById<View>(R.id.user_cycle_redpoint).visibility = View.INVISIBLE
        }

        // 网络请求最新数据
        loadDataAPI()

    }

    /**
     * Runs the same check as onStart but skips the network reload. Because it is public, it can be
     * called from outside the fragment.
     */
    fun updateRedPointState(){
        val hadUnread = SharedPrefs.getNotificationHadUnread(requireContext())
        if (hadUnread){
            val actionBar = GodFinger.bar
            actionBar.customView.findViewById<View>(R.id.user_cycle_redpoint).visibility = View.VISIBLE
        }else{
            val actionBar = GodFinger.bar
            actionBar.customView.findViewById<View>(R.id.user_cycle_redpoint).visibility = View.INVISIBLE
        }

    }

    /**
     * This runs after onCreateView has returned, so requireView() is non-null inside initView and
     * initEvent.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initView()
        initEvent()
    }

    /**
     * Reads only cached SharedPrefs values and makes no network call. refreshUI calls it again
     * after saving fresh data, so every text is rebuilt from prefs on each call.
     */
    private fun initView() {

        //头像默认图
        initAvatar()

       //真实姓名
        requireView().findViewById<TextView>(R.id.my_name).text = context?.let { SharedPrefs.getDisplayName(it) }
        // If the prefs value is null or not valid, the text is reset to an empty string instead of
        // keeping whatever setText produced.
        if (!StringUtils.isValidStr(requireView().findViewById<TextView>(R.id.my_name).text?.toString())){
            requireView().findViewById<TextView>(R.id.my_name).text = ""
        }

        //公司名称
        requireView().findViewById<TextView>(R.id.my_company).text = context?.let { SharedPrefs.getCompany(it) }
        // The company row is made visible first and hidden below only when the value is invalid. A
        // row hidden earlier therefore reappears on a later refresh once a company is cached.
        requireView().findViewById<LinearLayout>(R.id.my_company_area).visibility = View.VISIBLE
        if (!StringUtils.isValidStr(requireView().findViewById<TextView>(R.id.my_company).text?.toString())){
            requireView().findViewById<TextView>(R.id.my_company).text = ""
            requireView().findViewById<LinearLayout>(R.id.my_company_area).visibility = View.GONE
        }

        //用户名称
        requireView().findViewById<TextView>(R.id.my_user_name).text = context?.let { SharedPrefs.getUserName(it) }
        // An invalid user name is hidden with INVISIBLE, so it still keeps its place in the
        // layout.
        if (!StringUtils.isValidStr(requireView().findViewById<TextView>(R.id.my_user_name).text?.toString())){
            requireView().findViewById<TextView>(R.id.my_user_name).text = ""
            requireView().findViewById<TextView>(R.id.my_user_name).visibility = View.INVISIBLE
        }else{
            // The label and two spaces on each side are added around the raw name. For example,
            // the name abc becomes two spaces, the label, abc, then two spaces. The prefix is not
            // doubled on repeated calls because the text is reloaded from prefs just above.
            requireView().findViewById<TextView>(R.id.my_user_name).text = "  "+resources.getString(R.string.mine_cell_username)+requireView().findViewById<TextView>(R.id.my_user_name).text+"  "
            requireView().findViewById<TextView>(R.id.my_user_name).visibility = View.VISIBLE
        }

    }

    private fun initAvatar(){
        val head = context?.let { SharedPrefs.getHead(it) }
        Log.d("UserFragment", "头像url=" + "  " + head)
        // RoundedCorners takes its radius in pixels, so the avatar is rounded by 112 px whatever
        // the screen density.
        val options: RequestOptions = RequestOptions().transform(com.bumptech.glide.load.resource.bitmap.RoundedCorners(112))
        // Glide is bound to the application context, so the load is not cancelled by this
        // fragment's lifecycle. The placeholder is shown while the image loads.
        Glide.with(requireActivity().applicationContext).load(head)
            .placeholder(R.drawable.ic_defalt_header)
            .apply(options).into(requireView().findViewById<ImageView>(R.id.circle_image_fragment))

    }


    private fun initEvent() {

        requireView().findViewById<LinearLayout>(R.id.help_center).setOnClickListener{
            val intent = Intent(getActivity(), HelpActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.editor)?.setOnClickListener{
            val intent = Intent(getActivity(), UserEditorActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.agree_link).setOnClickListener{
            val intent = Intent(getActivity(), AgreementActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.feedback).setOnClickListener{
            val intent = Intent(getActivity(), FeedbackActivity::class.java)
            startActivity(intent)
        }

        // The title and the WebType name are passed as string extras under the keys title and
        // type.
        requireView().findViewById<LinearLayout>(R.id.about).setOnClickListener{
            val intent = Intent(getActivity(), WebShowActivity::class.java)
            intent.putExtra("title", resources.getString(R.string.about_us))
            intent.putExtra("type", WebType.ABOUTUS.name)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.setting_link).setOnClickListener{
            val intent = Intent(getActivity(), UserSettingActivity::class.java)
            intent.putExtra("title", resources.getString(R.string.setting))
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.picture).setOnClickListener{
            val intent = Intent(getActivity(), PictureActivity::class.java)
            startActivity(intent)
        }

        // Both the order list and the history row check getHasSite. A null or blank value shows a
        // toast instead of opening the screen.
        requireView().findViewById<LinearLayout>(R.id.my_order).setOnClickListener{
            val site = SharedPrefs.getHasSite(requireContext())
            if (site == null || site.isBlank()) {
                Toast.makeText(
                    context,
                    this.getString(R.string.no_wujian),
                    Toast.LENGTH_SHORT
                ).show()
            }else{
                val intent = Intent(getActivity(), OrderListActivity::class.java)
                startActivity(intent)
            }
        }

        requireView().findViewById<LinearLayout>(R.id.message_center).setOnClickListener{
            val intent = Intent(getActivity(), NotificationsActivity::class.java)
            startActivity(intent)
        }

        // The bell image in the custom action bar opens the same NotificationsActivity as the
        // message_center row.
        val actionBar = GodFinger.bar
        actionBar.customView.findViewById<ImageView>(R.id.imageView_splash).setOnClickListener{
            val intent = Intent(getActivity(), NotificationsActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.history).setOnClickListener{
            val site = SharedPrefs.getHasSite(requireContext())
            if (site == null || site.isBlank()) {
                Toast.makeText(
                    context,
                    this.getString(R.string.no_wujian),
                    Toast.LENGTH_SHORT
                ).show()
            }else{
                val intent = Intent(getActivity(), SitePartHistoryActivity::class.java)
                startActivity(intent)
            }

        }

    }


    /**
     * Returns early while the fragment is detached. refreshUI moves its work to the UI thread
     * itself, so the thread that runs the callback does not matter.
     */
    private fun loadDataAPI(){
        if (getContext() == null){
            return
        }
        OkHttpClientUtil.getUserDetail(requireContext(), object : NetworkCallback{
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d("GET", "onNetworkFail: "+msg)

                // If a failure arrives with an empty msg, refreshUI takes its success branch,
                // finds the data null, and returns without showing anything.
                refreshUI(msg, null)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {

                refreshUI("", data)

            }

        })
    }

    /**
     * An empty msg selects the success branch; any other msg is treated as an error text to show.
     */
    fun refreshUI(msg: String, dataJson: JSONObject?){
        if (msg.isEmpty()){
            if (dataJson == null || context == null){
                return
            }
            //数据请求成功
            val userDic = dataJson.optJSONObject("user")
            var userString = ""
            if (userDic != null){
                userString = userDic.toString()

            }

            val gson = Gson()
            val userListType = object : TypeToken<UserBean?>() {}.type
            // When "user" is absent the string stays empty; Gson returns null for empty input, and
            // the save and refresh below are then skipped.
            val userBean : UserBean = gson.fromJson<UserBean?>(userString, userListType) ?: return

            // Data is saved and views are rebuilt only while the fragment is visible. A response
            // that arrives while it is hidden or detached is dropped and not cached.
            activity?.runOnUiThread {
                if (isVisible){
                    activity?.let {
                        UserBean.saveSharedPrefs(it, userBean)
                    }
                    // 在回调里刷新UI
                    initView()

                }


            }


        }else{
            // 数据请求失败
            activity?.runOnUiThread{
                // The error toast is also shown only while the fragment is visible, so failures
                // that arrive in the background stay silent.
                if (isVisible){
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Returns an empty string when versionName is empty or the package lookup throws. In the
     * throwing case the stack trace is printed and the initial value is returned.
     */
    private fun getAppVersionName(context: Context): String {

        var versionName: String = ""

        try {

            val packageManager = context.packageManager

            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)

            versionName = packageInfo.versionName

            if (TextUtils.isEmpty(versionName) || versionName.isEmpty()) {

                return ""

            }

        } catch (e: PackageManager.NameNotFoundException) {

            e.printStackTrace()

        }

        return versionName

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 5 matches the startActivityForResult calls in showScanActivity and
        // onPermissionsGranted. Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK.
        if (requestCode == 5 && resultCode == 1) {
            val dataJson = data?.getStringExtra("data")
            val intent = Intent(getActivity(), ScanResultActivity::class.java)
            // The scanner's data extra is passed on under the key result. A fixed fallback text is
            // used when it is missing.
            intent.putExtra("result", dataJson?: "扫描异常")
            startActivity(intent)
        }
    }


    private fun showScanActivity() {
        val company = SharedPrefs.getCompany(requireContext())
        // When a valid company is cached, scanning is refused with a toast and neither the
        // permission request nor the camera check runs.
        if (StringUtils.isValidStr(company)){
            Toast.makeText(context, this.getString(R.string.scan_error_hassite) , Toast.LENGTH_SHORT).show()
            return
        }else{
            if (getContext() == null) {
                return
            }

            if (EasyPermissions.hasPermissions(requireContext(), *cameraPerms)) {
                // Even with the permission granted, the scan page opens only when the device
                // reports a camera; otherwise a dialog is shown.
                if (Utils.hasCamera(requireContext())){
                    val intent = Intent(getActivity(), ScanActivity::class.java)
                    startActivityForResult(intent, 5)
                }else{
                    Utils.showDialog(requireContext(), "", this.getString(R.string.can_not_take_photo))
                }


            } else {
                // This message dialog stays on screen during the system prompt and is dismissed in
                // both onPermissionsGranted and onPermissionsDenied.
                topMsgDialog = Utils.showTopMessage(requireActivity(), resources.getString(R.string.permission_desc), resources.getString(R.string.permission_camera_scan))

                // Do not have permissions, request them now

                EasyPermissions.requestPermissions(
                    this,
                    resources.getString(R.string.permission_camera_scan),
                    5,
                    *cameraPerms
                )

                shouldOpenScanPage = true
            }
        }

    }


   override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Passing this fragment lets EasyPermissions route the outcome to onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.d("EasyPermissions.PermissionCallbacks","申请成功时调用")

        if (requestCode == 5){
            if (Utils.hasCamera(requireContext())){
                // The flag separates a grant that came from showScanActivity from other grants
                // with code 5, and it is cleared before the page opens.
                if (shouldOpenScanPage){
                    shouldOpenScanPage = false

                    val intent = Intent(getActivity(), ScanActivity::class.java)
                    startActivityForResult(intent, 5)
                }

            }else{
                Utils.showDialog(requireContext(), "", this.getString(R.string.can_not_take_photo))
            }
        }

        // The message dialog is dismissed for any request code, not only 5.
        if (topMsgDialog != null){
            topMsgDialog?.dismiss()
            topMsgDialog = null
        }

    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.d("EasyPermissions.PermissionCallbacks","申请拒绝时调用")

        if (requestCode == 5){
            // The settings dialog appears only when the camera permission is permanently denied.
            // An ordinary denial just dismisses the message dialog below.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, cameraPerms.toMutableList())) {
                AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.permission_title))
                    .setRationale(getString(R.string.permission_camera))
                    .build().show()
            }
        }

        if (topMsgDialog != null){
            topMsgDialog?.dismiss()
            topMsgDialog = null
        }

    }


}
