/*
 * Shows the details of one order whose id arrives in the launching Intent, and lets the user
 * cancel it, rate it, or open its pictures full screen. Each onResume calls initViews, which sets
 * up the action bar and calls getOrderDetailData. Its callback parses the order JSON into
 * orderItem and passes an empty string to refreshDetailUI, or passes the error text on failure.
 * refreshDetailUI then either fills every section on the UI thread or hides the panels and shows a
 * dialog whose button closes the screen. The click handlers read orderItem and the two picture
 * lists that each successful refresh rebuilds. The cancel flow reports through cancelOrderFinish,
 * which uses the same rule: an empty message means success.
 */
package com.minovan.contact.ui.dashboard

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar

import coil.api.load

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hyphenate.util.DensityUtil
import com.previewlibrary.GPreviewBuilder
import com.previewlibrary.ZoomMediaLoader
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.bean.OrderBean
import com.minovan.contact.bean.UserViewInfo
import com.minovan.contact.util.CommonDialog
import com.minovan.contact.util.ImageLoader
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.widget.DialogStatus

import kotlinx.android.synthetic.main.order_detail.*

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * As a DialogStatus.OnDialogListener, the screen receives onDialog, which marks the order as
 * status 4 and reloads it.
 */
class OrderDetailActivity : BaseActivity(), DialogStatus.OnDialogListener {

    /**
     * Stays null until the first successful fetch. Every read uses ?. so that views filled before
     * then show empty values.
     */
    private var orderItem: OrderBean? = null
    /**
     * Preview data for those of pic1..pic3 that pass isValidStr, kept in slot order. Each
     * successful refresh clears and refills it, and openContentImage reads it.
     */
    private var contentImgList = ArrayList<UserViewInfo>()
    /**
     * Same as contentImgList, but holds only picEvaluate1 and picEvaluate2, so it never has more
     * than two entries.
     */
    private var evaluateImgList = ArrayList<UserViewInfo>()

    /**
     * Set from the "orderId" extra in onCreate. If the extra is missing it becomes null, and the
     * ?.let guards then skip both the fetch and the cancel request.
     */
    var orderId: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_detail)

        // 图片查看
        ZoomMediaLoader.getInstance().init(ImageLoader())

        orderId = intent?.getStringExtra("orderId")

        // The content grid and the withdraw grid both show pic1..pic3, so both map to
        // openContentImage. Which grid actually receives the images depends on orderStatus in
        // refreshDetailUI.
        content_img1.setOnClickListener { openContentImage(0) }
        content_img2.setOnClickListener { openContentImage(1) }
        content_img3.setOnClickListener { openContentImage(2) }
        withdraw_img1.setOnClickListener { openContentImage(0) }
        withdraw_img2.setOnClickListener { openContentImage(1) }
        withdraw_img3.setOnClickListener { openContentImage(2) }
        evaluate_img1.setOnClickListener { openEvaluateImage(0) }
        evaluate_img2.setOnClickListener { openEvaluateImage(1) }
        evaluate_img3.setOnClickListener { openEvaluateImage(2) }

        // Passes the same order id to the rating screen. No result is requested, but onResume
        // refetches the order when the user comes back.
        comment_button.setOnClickListener {
            // 评价
            val intent = Intent(this, OrderEvaluateActivity::class.java)
            intent.putExtra("orderId", orderId)
            startActivity(intent)
        }

        // The cancel request is sent only after the positive button is pressed, and only when
        // orderId is non-null.
        cancel_button.setOnClickListener {
            CommonDialog.Builder(this)
                .setMessage("确定撤回订单吗")
                .setNegativeButton("取消") { di, i -> di.dismiss() }
                .setMessageColor(Color.BLACK)
                .setPositiveButton("确定") { di, i ->
                    di.dismiss()
                    orderId?.let {
                        OkHttpClientUtil.cancelOrder(this, it, object : NetworkCallback {
                            // Success hands an empty string to cancelOrderFinish, which reads
                            // empty as "cancelled". Failure hands over the server message instead.
                            override fun onNetworkSuccess(url: String, data: JSONObject) {
                                // 撤回订单成功
                                cancelOrderFinish("")
                            }

                            override fun onNetworkFail(url: String, msg: String, tag: Int) {
                                // 撤回订单失败
                                cancelOrderFinish(msg)
                            }
                        })
                    }
                }.setWith(0.8f).create().show()
        }

        // 文件布局
        val size = (applicationContext.resources.displayMetrics.widthPixels - DensityUtil.dip2px(applicationContext, 90f)) / 3
        // Each picture square is a third of the screen width after 90dp is taken off. For example,
        // on a 1080px-wide screen where 90dp is 270px, size is (1080 - 270) / 3 = 270px.
        content_img1.layoutParams = FrameLayout.LayoutParams(size, size)
        content_img2.layoutParams = FrameLayout.LayoutParams(size, size)
        content_img3.layoutParams = FrameLayout.LayoutParams(size, size)
        // One LayoutParams object is shared by all parents in the three grids. It gives each
        // square 9dp on both sides, so a row of three uses 54dp of its 90dp allowance in margins.
        val params = LinearLayout.LayoutParams(size, size)
        params.marginStart = DensityUtil.dip2px(applicationContext, 9f)
        params.marginEnd = DensityUtil.dip2px(applicationContext, 9f)

        content_img1_parent.layoutParams = params
        content_img2_parent.layoutParams = params
        content_img3_parent.layoutParams = params

        withdraw_img1.layoutParams = FrameLayout.LayoutParams(size, size)
        withdraw_img2.layoutParams = FrameLayout.LayoutParams(size, size)
        withdraw_img3.layoutParams = FrameLayout.LayoutParams(size, size)
        withdraw_img1_parent.layoutParams = params
        withdraw_img2_parent.layoutParams = params
        withdraw_img3_parent.layoutParams = params

        evaluate_img1.layoutParams = FrameLayout.LayoutParams(size, size)
        evaluate_img2.layoutParams = FrameLayout.LayoutParams(size, size)
        evaluate_img1_parent.layoutParams = params
        evaluate_img2_parent.layoutParams = params
        evaluate_img3_parent.layoutParams = params
    }

    /**
     * Shows the loading overlay before the request. Both callbacks end in refreshDetailUI, which
     * hides the overlay again and posts its own work through runOnUiThread.
     */
    fun getOrderDetailData(orderId: String) {
        detail_loading_layout.visibility = View.VISIBLE
        detail_loading_progress.visibility = View.VISIBLE
        OkHttpClientUtil.getOrderDetailData(this, orderId, object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, tag: Int) {
                Log.d("GET", "onNetworkFail: $msg")
                refreshDetailUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                // optString returns an empty string when the key is missing. Gson yields null for
                // empty input, so orderItem becomes null and the views are filled with empty
                // values.
                var orderStr = data.optString("order")
                // The anonymous TypeToken subclass captures OrderBean as the target type for Gson.
                val token = object : TypeToken<OrderBean>() {}.type
                orderItem = Gson().fromJson(orderStr, token)
                refreshDetailUI("")
            }
        })
    }

    /**
     * An empty message means the cancel succeeded. In that case it opens the order list with
     * request code 204 and closes this screen, so the user does not return to a cancelled order's
     * details.
     */
    fun cancelOrderFinish(msg: String) {
        if (msg.isEmpty()) {
            startActivityForResult(Intent(applicationContext, OrderListActivity::class.java), 204)
            finish()
        } else {
            // On failure it shows the message on the UI thread. Confirming reloads the order, so
            // the screen reflects whatever state the server still holds.
            runOnUiThread {
                CommonDialog.Builder(this)
                    .setMessage(resources.getString(R.string.order_cancel_failed))
                    .setMessageColor(Color.BLACK)
                    .setPositiveButton("确定") { di, i ->
                        di.dismiss()
                        orderId?.let {
                            getOrderDetailData(it)
                        }
                    }
                    .setWith(0.8f).create().show()
            }
        }
    }

    /**
     * An empty msg means orderItem has just been loaded and every section is redrawn from it. A
     * non-empty msg is an error text to show instead.
     */
    fun refreshDetailUI(msg: String) {
        if (msg.isEmpty()) {
            runOnUiThread {
                // Clearing first keeps the lists in step with the current order. Without it, every
                // onResume refresh would append the same pictures again and shift the preview
                // indexes.
                contentImgList.clear()
                evaluateImgList.clear()

                // 内容显示
                site_name.text = orderItem?.name
                site_name_cancel.text = orderItem?.name
                type.text = orderItem?.orderTypeName
                type_cancel.text = orderItem?.orderTypeName
                reason.text = orderItem?.fixReason
                reason_cancel.text = orderItem?.fixReason
                fix_what.text = orderItem?.fixWhat
                fix_what_cancel.text = orderItem?.fixWhat
                time_cancel.text = orderItem?.completedTime
                comment_content.text = orderItem?.remark

                // With no valid picture, the appendix headings become INVISIBLE, which keeps their
                // space. Both image grids become GONE.
                if (!isValidStr(orderItem?.pic1) && !isValidStr(orderItem?.pic2) && !isValidStr(orderItem?.pic3)) {
                    content_appendix_layout.visibility = View.INVISIBLE
                    withdraw_appendix_layout.visibility = View.INVISIBLE
                    content_img_layout.visibility = View.GONE
                    withdraw_img_layout.visibility = View.GONE
                } else {
                    if (isValidStr(orderItem?.pic1)) {
                        contentImgList.add(UserViewInfo(orderItem?.pic1))
                        // Status 0 draws the pictures in the withdraw grid, and every other status
                        // draws them in the content grid. The entry is added to contentImgList
                        // either way, so preview indexes match for both grids.
                        if (orderItem?.orderStatus == 0) {
                            withdraw_img1.load(orderItem?.pic1)
                        } else {
                            content_img1.load(orderItem?.pic1)
                        }
                    } else {
                        // For a missing picture, the parent is made INVISIBLE rather than GONE. It
                        // keeps its square, so the remaining pictures stay in their own columns.
                        content_img1_parent.visibility = View.INVISIBLE
                        content_img1.visibility = View.GONE
                        withdraw_img1_parent.visibility = View.INVISIBLE
                        withdraw_img1.visibility = View.GONE
                    }
                    if (isValidStr(orderItem?.pic2)) {
                        contentImgList.add(UserViewInfo(orderItem?.pic2))
                        if (orderItem?.orderStatus == 0) {
                            withdraw_img2.load(orderItem?.pic2)
                        } else {
                            content_img2.load(orderItem?.pic2)
                        }
                    } else {
                        content_img2_parent.visibility = View.INVISIBLE
                        content_img2.visibility = View.GONE
                        withdraw_img2_parent.visibility = View.INVISIBLE
                        withdraw_img2.visibility = View.GONE
                    }
                    if (isValidStr(orderItem?.pic3)) {
                        contentImgList.add(UserViewInfo(orderItem?.pic3))
                        if (orderItem?.orderStatus == 0) {
                            withdraw_img3.load(orderItem?.pic3)
                        } else {
                            content_img3.load(orderItem?.pic3)
                        }
                    } else {
                        content_img3_parent.visibility = View.INVISIBLE
                        content_img3.visibility = View.GONE
                        withdraw_img3_parent.visibility = View.INVISIBLE
                        withdraw_img3.visibility = View.GONE
                    }
                }

                // The evaluation row appears only when at least one of the two evaluation pictures
                // is valid. A missing one leaves an empty placeholder in its column.
                if (!isValidStr(orderItem?.picEvaluate1) && !isValidStr(orderItem?.picEvaluate2)) {
                    info_comment_image_layout.visibility = View.GONE
                } else {
                    info_comment_image_layout.visibility = View.VISIBLE
                    if (isValidStr(orderItem?.picEvaluate1)) {
                        evaluateImgList.add(UserViewInfo(orderItem?.picEvaluate1))
                        evaluate_img1.visibility = View.VISIBLE
                        evaluate_img1.load(orderItem?.picEvaluate1)
                    } else {
                        evaluate_img1.visibility = View.GONE
                        evaluate_img1_parent.visibility = View.INVISIBLE
                    }
                    if (isValidStr(orderItem?.picEvaluate2)) {
                        evaluateImgList.add(UserViewInfo(orderItem?.picEvaluate2))
                        evaluate_img2.visibility = View.VISIBLE
                        evaluate_img2.load(orderItem?.picEvaluate2)
                    } else {
                        evaluate_img2.visibility = View.GONE
                        evaluate_img2_parent.visibility = View.INVISIBLE
                    }
                }

                // 评价内容
                if (isValidStr(orderItem?.commentTime)) {
                    // Every text field below is reset to an empty string in its else branch, so a
                    // refresh never leaves a previous value on screen.
                    info_comment_content.text = orderItem?.commentTime
                    info_comment_content.visibility = View.VISIBLE
                } else {
                    info_comment_content.text = ""
                    info_comment_content.visibility = View.INVISIBLE
                }
                // Each timeline entry shows its clock icon only when its time is valid. INVISIBLE
                // keeps the row aligned when a time is absent.
                if (isValidStr(orderItem?.createTime)) {
                    create_time.text = orderItem?.createTime
                    create_img_clock.visibility = View.VISIBLE
                } else {
                    create_time.text = ""
                    create_img_clock.visibility = View.INVISIBLE
                }
                if (isValidStr(orderItem?.fixTime)) {
                    fix_time.text = orderItem?.fixTime
                    fix_img_clock.visibility = View.VISIBLE
                } else {
                    fix_time.text = ""
                    fix_img_clock.visibility = View.INVISIBLE
                }
                if (isValidStr(orderItem?.completedTime)) {
                    // completedTime fills the comment_time row, while commentTime fills both
                    // complete_time below and info_comment_content above.
                    comment_time.text = orderItem?.completedTime
                    comment_img_clock.visibility = View.VISIBLE
                } else {
                    comment_time.text = ""
                    comment_img_clock.visibility = View.INVISIBLE
                }
                if (isValidStr(orderItem?.commentTime)) {
                    complete_time.text = orderItem?.commentTime
                    complete_img_clock.visibility = View.VISIBLE
                } else {
                    complete_time.text = ""
                    complete_img_clock.visibility = View.INVISIBLE
                }
                if (isValidStr(orderItem?.star1)) {
                    // The score is shown as star1 followed by the R.string.fen suffix. For
                    // example, star1 "5" becomes "5" plus that suffix.
                    info_comment_fraction.text = orderItem?.star1 + resources.getString(R.string.fen)
                    info_comment_fraction.visibility = View.VISIBLE
                } else {
                    info_comment_fraction.text = ""
                    info_comment_fraction.visibility = View.INVISIBLE
                }

                // If orderItem is null, the concatenation appends the literal text null after the
                // prefix.
                order_num.text = application.getString(R.string.dingdanhao) + orderItem?.orderNo
                // Statuses 1 to 4 show only bar_N and colour the fix, comment and complete steps
                // #034583 up to the reached step, leaving later steps #85849C. Status 0 shows only
                // the cancelled panel. Any other value, including a null order, hides all four
                // panels.
                when (orderItem?.orderStatus) {
                    1 -> {
                        bar_1.visibility = View.VISIBLE
                        bar_2.visibility = View.GONE
                        bar_3.visibility = View.GONE
                        bar_4.visibility = View.GONE
                        // waiting_comment_star is shown only in status 3. The other progress
                        // statuses show the no-star variant.
                        waiting_comment_star.visibility = View.GONE
                        waiting_comment_no_star.visibility = View.VISIBLE

                        info_cancel.visibility = View.GONE
                        status_bar_card.visibility = View.VISIBLE
                        info_link.visibility = View.VISIBLE
                        info_comment.visibility = View.GONE

                        grey_view_last.visibility = View.VISIBLE
                        fix.setTextColor(Color.parseColor("#85849C"))
                        comment.setTextColor(Color.parseColor("#85849C"))
                        complete.setTextColor(Color.parseColor("#85849C"))
                    }
                    2 -> {
                        bar_1.visibility = View.GONE
                        bar_2.visibility = View.VISIBLE
                        bar_3.visibility = View.GONE
                        bar_4.visibility = View.GONE
                        waiting_comment_star.visibility = View.GONE
                        waiting_comment_no_star.visibility = View.VISIBLE
                        // line_not_complete is hidden in statuses 2 to 4. Status 1 leaves it as
                        // the layout set it.
                        line_not_complete.visibility = View.GONE

                        info_cancel.visibility = View.GONE
                        status_bar_card.visibility = View.VISIBLE
                        info_link.visibility = View.VISIBLE
                        info_comment.visibility = View.GONE

                        grey_view_last.visibility = View.VISIBLE
                        fix.setTextColor(Color.parseColor("#034583"))
                        comment.setTextColor(Color.parseColor("#85849C"))
                        complete.setTextColor(Color.parseColor("#85849C"))
                    }
                    3 -> {
                        bar_1.visibility = View.GONE
                        bar_2.visibility = View.GONE
                        bar_3.visibility = View.VISIBLE
                        bar_4.visibility = View.GONE
                        waiting_comment_star.visibility = View.VISIBLE
                        waiting_comment_no_star.visibility = View.GONE
                        line_not_complete.visibility = View.GONE

                        info_cancel.visibility = View.GONE
                        status_bar_card.visibility = View.VISIBLE
                        info_link.visibility = View.VISIBLE
                        info_comment.visibility = View.GONE

                        grey_view_last.visibility = View.VISIBLE
                        fix.setTextColor(Color.parseColor("#034583"))
                        comment.setTextColor(Color.parseColor("#034583"))
                        complete.setTextColor(Color.parseColor("#85849C"))
                    }
                    4 -> {
                        bar_1.visibility = View.GONE
                        bar_2.visibility = View.GONE
                        bar_3.visibility = View.GONE
                        bar_4.visibility = View.VISIBLE
                        waiting_comment_star.visibility = View.GONE
                        waiting_comment_no_star.visibility = View.VISIBLE
                        line_not_complete.visibility = View.GONE

                        info_cancel.visibility = View.GONE
                        status_bar_card.visibility = View.VISIBLE
                        info_link.visibility = View.VISIBLE
                        // Status 4 is the only state that shows the rating panel info_comment.
                        info_comment.visibility = View.VISIBLE

                        grey_view_last.visibility = View.VISIBLE
                        fix.setTextColor(Color.parseColor("#034583"))
                        comment.setTextColor(Color.parseColor("#034583"))
                        complete.setTextColor(Color.parseColor("#034583"))
                    }
                    // Status 0 is the withdrawn order. The cancelled panel replaces the progress
                    // card, and the pictures were drawn in the withdraw grid above.
                    0 -> {
                        info_cancel.visibility = View.VISIBLE
                        status_bar_card.visibility = View.GONE
                        info_link.visibility = View.GONE
                        info_comment.visibility = View.GONE
                        grey_view_last.visibility = View.GONE
                    }
                    else -> {
                        info_cancel.visibility = View.GONE
                        status_bar_card.visibility = View.GONE
                        info_link.visibility = View.GONE
                        info_comment.visibility = View.GONE
                    }
                }

                // The loading overlay is hidden only after all views are filled, so a partial
                // layout is never shown.
                detail_loading_layout.visibility = View.INVISIBLE
                detail_loading_progress.visibility = View.INVISIBLE
            }
        } else {
            runOnUiThread {
                // On error, every content panel is hidden and the dialog offers only a back button
                // that finishes the screen. The user cannot stay on an empty detail view.
                detail_loading_layout.visibility = View.INVISIBLE
                detail_loading_progress.visibility = View.INVISIBLE

                info_link.visibility = View.GONE
                status_bar_card.visibility = View.GONE
                info_comment.visibility = View.GONE
                grey_view_last.visibility = View.GONE
                info_cancel.visibility = View.GONE

                CommonDialog.Builder(this)
                    .setMessage(msg)
                    .setNegativeButton(getString(R.string.reg_back)) { di, i ->
                        di.dismiss()
                        finish()
                    }
                    .setMessageColor(Color.BLACK)
                    .setWith(0.8f).create().show()
            }
        }
    }

    /**
     * The status is set to 4 locally, and then initViews starts a new fetch. The server's value
     * replaces this local one once the response arrives.
     */
    override fun onDialog(v: DialogInterface?, position: Int, dialogView: Int) {
        orderItem?.orderStatus = 4
        initViews()
    }

    /**
     * Rebuilds the custom action bar each time and then refetches the order. supportActionBar!!
     * throws if the theme provides no action bar. It is called from onResume, onActivityResult and
     * onDialog, so every return to the screen reloads the data.
     */
    override fun initViews() {
        super.initViews()
        val title = resources.getString(R.string.order_detail)
        supportActionBar!!.let {
            it.setCustomView(R.layout.title_common_white)
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

            it.customView.findViewById<TextView>(R.id.title_common).text = title
            it.customView.findViewById<ImageView>(R.id.go_back).setOnClickListener {
                finish()
            }
        }
        orderId?.let {
            getOrderDetailData(it)
        }
    }

    /**
     * Any options item, including home, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the results so EasyPermissions can report granted or denied permissions to this
        // activity's callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Uses request code 1. onActivityResult ignores the code and reloads on any RESULT_OK.
     */
    fun startActivityResult(intent: Intent) {
        startActivityForResult(intent, 1)
    }

    override fun onResume() {
        // The first load happens here rather than in onCreate. Returning from any screen, such as
        // rating, therefore triggers a fresh fetch.
        super.onResume()
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("#########", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK reloads the order here, and the following onResume reloads it again.
        if (resultCode == RESULT_OK) {
            initViews()
        }
    }

    /**
     * Treats null, the empty string, "null" and "NULL" as absent. Other spellings such as "Null"
     * count as valid.
     */
    private fun isValidStr(str:String?): Boolean {
        if (str != null && str != "null" && str.isNotEmpty() && str != "NULL") {
            return true
        }
        return false
    }

    /**
     * Maps a grid slot to a position in contentImgList. The mapping counts the valid pictures in
     * earlier slots. For example, with pic1 empty and pic2 and pic3 set, slot 2 looks at [pic1,
     * pic2], counts 1, and opens index 1, which is pic3 in the list [pic2, pic3].
     */
    private fun openContentImage(slot: Int) {
        // the lists hold only the pictures that are there: the slot's place among them
        val index = listOf(orderItem?.pic1, orderItem?.pic2, orderItem?.pic3).take(slot).count { isValidStr(it) }
        // Skips the preview when the list is too short for the index, for example when an image is
        // tapped before any order has loaded.
        if (contentImgList.size > index) {
            GPreviewBuilder.from(this)
                .setData(contentImgList)
                .setCurrentIndex(index)
                .setSingleFling(true)
                .setDrag(false)
                .setType(GPreviewBuilder.IndicatorType.Number)
                .start()
        }
    }

    /**
     * Same slot mapping for the evaluation pictures. Slot 2 counts both earlier entries, so its
     * index can equal the list size, and the size check then skips the preview.
     */
    private fun openEvaluateImage(slot: Int) {
        val index = listOf(orderItem?.picEvaluate1, orderItem?.picEvaluate2).take(slot).count { isValidStr(it) }
        if (evaluateImgList.size > index) {
            GPreviewBuilder.from(this)
                .setData(evaluateImgList)
                .setCurrentIndex(index)
                .setSingleFling(true)
                .setDrag(false)
                .setType(GPreviewBuilder.IndicatorType.Number)
                .start()
        }
    }
}
