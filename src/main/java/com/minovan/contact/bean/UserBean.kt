/*
 * UserBean holds one user's profile as Gson parses it from server JSON, and its companion keeps
 * the signed-in user in SharedPrefs. Incoming data flows from saveSharedPrefsJson through Gson
 * into saveSharedPrefs, which writes a fixed subset of fields to SharedPrefs. thirdUserId,
 * thirdUserName and getPicturePath read those stored values back, so they reflect whatever the
 * last save or clear left behind. logoutUser signs out of the RongCloud and HuanXin services,
 * wipes SharedPrefs and opens the LoginTop screen.
 */
package com.minovan.contact.bean

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.ui.login.LoginTop
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.huanxin.HuanXinCallback
import com.minovan.contact.util.huanxin.HuanXinMgr
import com.minovan.contact.util.push.RongCloudManager

import java.io.Serializable
import java.lang.reflect.Type

import org.json.JSONObject

/**
 * 用户信息
 */
data class UserBean(
        val id: String = "",
        val userName: String= "",
        val password: String= "",
        val displayName: String= "",
        val mobile: String= "",
        val companyId: String= "",
        val companyName: String= "",
        val historyCompanyId: String= "",
        val email: String= "",
        val wxOpenid: String= "",
        val status: String= "",
        val avatar: String= "",
        val gender: String= "",
        val birthday: String= "",
        val createUserId: String= "",
        val createTime: String= "",
        val updateUserId: String= "",
        val updateTime: String= "",
        val fromSrc: String= "",
        val alipay: String= "",
        val delFlag: String= "",
        val remarks: String= "",
        val lastLoginTime: String= "",
        val userId: String= "",
        val solrName: String= "",
        val solrDesc: String= "",
        val limit: String= "",
        val page: String= "",
        val siteFlag: String= "",
        val approvalStatus: String= "",
        val notice: String= "",
        val type: String= "",
        val code: String= "",
        val siteList: String= "",
        val siteCount: String= "",
        val providerUserId: String= "",
        val providerUserName: String= "",
        val providerMobile: String= "",
        val providerRemarks: String= "",
        val applyTime: String= "",
        val updateCompanyId: String= "",
        val groupId: String= "",
        val firstFlag: String= "",
        val accessToken: String= ""
):Serializable {
        // Returns wxOpenid unless it is the placeholder "-" or the literal text "null", which both
        // map to null. An empty wxOpenid is returned unchanged as "", so callers that test only
        // for null still see the empty case.
        fun getWechatUniID(): String? {
                return if((wxOpenid != "-" && wxOpenid != "null")) {
                        wxOpenid
                } else{
                        null
                }
        }

        companion object {
                /**
                 * Builds the third-party user id from the stored user id, e.g. stored id "42"
                 * gives "minovan_app_user_42". With no stored id, the result depends on what
                 * SharedPrefs.getUserId returns.
                 */
                fun thirdUserId(context: Context): String{
                        return "minovan_app_user_"+ SharedPrefs.getUserId(context)
                }

                /**
                 * Reads the display name that saveSharedPrefs stored, and turns a missing value
                 * into "".
                 */
                fun thirdUserName(context: Context): String {
                        return SharedPrefs.getDisplayName(context)?:""
                }

                /**
                 * 保存用户信息，从json中格式化后保存
                 */
                fun saveSharedPrefsJson(context: Context, dataJson: JSONObject) {
                        // A missing or non-object "user" key becomes an empty string, and Gson
                        // returns null for empty input; nothing is saved then.
                        val userStr = dataJson.optJSONObject("user")?.toString()?:""
                        // Every constructor parameter has a default, so Kotlin also generates a
                        // no-argument constructor. As a result, keys that are absent from the JSON
                        // keep their empty-string defaults.
                        val userBeanType: Type = object : TypeToken<UserBean?>() {}.type
                        val userBean: UserBean = Gson().fromJson(userStr, userBeanType) ?: return
                        saveSharedPrefs(context, userBean)
                }

                /**
                 * Each of the eight stored values is either written or reset to "". A new save
                 * therefore never leaves a previous user's value behind. The stored keys do not
                 * all match the field names: companyName goes to Company, avatar to Head, and
                 * wxOpenid to Uid. No other field of the bean is persisted.
                 */
                fun saveSharedPrefs(context: Context, userBean: UserBean) {
                        if(StringUtils.isValidStr(userBean.firstFlag)){
                                SharedPrefs.setFirst(context, userBean.firstFlag)
                        }else{
                                SharedPrefs.setFirst(context, "")
                        }

                        if (StringUtils.isValidStr(userBean.id)) {
                                SharedPrefs.setUserId(context, userBean.id)
                        } else {
                                SharedPrefs.setUserId(context, "")
                        }
                        if (StringUtils.isValidStr(userBean.mobile)) {
                                SharedPrefs.setUserMobile(context, userBean.mobile)
                        } else {
                                SharedPrefs.setUserMobile(context, "")
                        }
                        if (StringUtils.isValidStr(userBean.userName)) {
                                SharedPrefs.setUserName(context, userBean.userName)
                        } else {
                                SharedPrefs.setUserName(context, "")
                        }
                        if (StringUtils.isValidStr(userBean.displayName)) {
                                SharedPrefs.setDisplayName(context, userBean.displayName)
                        } else {
                                SharedPrefs.setDisplayName(context, "")
                        }
                        if (StringUtils.isValidStr(userBean.companyName)) {
                                SharedPrefs.setCompany(context, userBean.companyName)
                        } else {
                                SharedPrefs.setCompany(context, "")
                        }
                        if (StringUtils.isValidStr(userBean.avatar)) {
                                SharedPrefs.setHead(context, userBean.avatar)
                        } else {
                                SharedPrefs.setHead(context, "")
                        }
                        // This check also rejects the "-" placeholder. For example, wxOpenid "-"
                        // stores "" while "abc" stores "abc". Unlike getWechatUniID, the text
                        // "null" is stored only if StringUtils.isValidStr accepts it.
                        if (StringUtils.isValidStr(userBean.wxOpenid) && userBean.wxOpenid != "-") {
                                SharedPrefs.setUid(context, userBean.wxOpenid)
                        } else {
                                SharedPrefs.setUid(context, "")
                        }
                }

                /**
                 * Appends a per-user folder to the app storage path, giving a path of the form
                 * "<external root>/<package>/pictures/42/" for user id "42". The trailing slash
                 * lets callers append a file name directly.
                 */
                fun getPicturePath(context: Context): String? {
                        return getStoragePath(context) + "pictures/" + SharedPrefs.getUserId(context) + "/"
                }

                /**
                 * Joins the external storage root and the package name with "/", and ends the
                 * result with "/".
                 */
                fun getStoragePath(context: Context): String? {
                        return Environment.getExternalStorageDirectory()
                                .toString() + "/" + context.getPackageName() + "/"
                }

                @SuppressLint("LogNotTimber")
                fun logoutUser(context: Context) {
                        // When the context is not an Activity, the method returns without doing
                        // anything. Nothing is logged out or cleared in that case.
                        if (context is Activity) {
                                val app: Activity = context
                                // RongCloud logout runs first, on the calling thread, before
                                // either branch below.
                                RongCloudManager.logout()
                                // The two branches run the same steps in a different order. With
                                // HuanXin present, clearing prefs and navigating both happen
                                // inside the posted UI block. Without HuanXin, prefs are cleared
                                // at once and only navigation is posted.
                                if (HuanXinMgr.getInstance() != null) {
                                        app.runOnUiThread {
                                                // The HuanXin logout reports through a callback, and
                                                // that callback only logs a failure message. The
                                                // code that follows does not wait for it, so prefs
                                                // are cleared and LoginTop is started whether or not
                                                // the logout succeeds.
                                                HuanXinMgr.getInstance()?.logout(object : HuanXinCallback {
                                                        override fun onHuanXinSDKCallback(
                                                                type: String,
                                                                msg: String,
                                                                success: Boolean
                                                        ) {
                                                                if (!success) {
                                                                        Log.e("UserBean", msg)
                                                                }
                                                        }
                                                })
                                                // Clearing here, after logout has been requested,
                                                // removes the stored user id. Any later call to
                                                // thirdUserId or getPicturePath then builds its
                                                // result from the cleared value.
                                                SharedPrefs.clear(context)

                                                val intent = Intent(app, LoginTop::class.java)
                                                app.startActivity(intent)
                                        }
                                } else {
                                        // In this branch the preferences are already empty before
                                        // the UI thread runs the navigation below.
                                        SharedPrefs.clear(context)
                                        app.runOnUiThread {
                                                val intent =
                                                        Intent(app, LoginTop::class.java)
                                                app.startActivity(intent)
                                        }
                                }
                        }
                }
        }


}
