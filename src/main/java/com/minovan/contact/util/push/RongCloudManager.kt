package com.minovan.contact.util.push

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.ui.home.SiteContactActivity
import com.minovan.contact.ui.home.SitePartHistoryActivity
import com.minovan.contact.ui.news.NewsDetailActivity
import com.minovan.contact.ui.notifications.NotificationsActivity
import com.minovan.contact.ui.sitepurview.SitePurviewActivity
import com.minovan.contact.ui.web.WebActivity
import com.minovan.contact.util.AESCrypt
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs

import io.rong.common.SystemUtils
import io.rong.imlib.IRongCoreListener
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import io.rong.push.RongPushClient
import io.rong.push.pushconfig.PushConfig

import org.json.JSONObject

class RongCloudManager  private constructor(){
    companion object {
        private var instance: RongCloudManager? = null
        private fun getInstance(): RongCloudManager {
            if (instance == null) {
                instance = RongCloudManager()
            }
            return instance!!
        }

        @Synchronized
        fun get(): RongCloudManager {
            return getInstance()
        }
        var appContext: Context? = null
        var activity: Activity? = null
        var packageName: String = ""
        fun initRongCloud(appContext : Context , mainActivity : Activity , pkName : String) {
            this.activity = mainActivity
            this.appContext = appContext
            packageName = pkName
            val appKey :String = AESCrypt.decrypt("")
            val miAppId :String = AESCrypt.decrypt("")
            val miAppKey :String = AESCrypt.decrypt("")
            val oppoAppKey :String = AESCrypt.decrypt("")
            val oppoAppSecret :String = AESCrypt.decrypt("")

            //启动融云推送服务
            val config = PushConfig.Builder()
                .enableMiPush(miAppId, miAppKey) // 配置小米推送
                .enableHWPush(true) // 开启华为推送
                .enableOppoPush(
                    oppoAppKey,
                    oppoAppSecret
                ) // 配置 OPPO 推送
                .enableVivoPush(true) // 开启 VIVO 推送
                .build()
            RongPushClient.setPushConfig(config)

            // 初始化融云 IM SDK
            RongIMClient.init(appContext, appKey, true)
            var rongCloudToken : String? = SharedPrefs.getRongCloudToken(appContext)
            val needChangeUser : Boolean = SharedPrefs.getRongCloudChangeToken(appContext) != "1" //是否需要修改角色
            if (rongCloudToken.isNullOrEmpty() || needChangeUser ) {
                OkHttpClientUtil.getRongCloudToken(appContext , object : NetworkCallback {
                    override fun onNetworkSuccess(url: String, data: JSONObject) {
                        Log.d("RongCloudManager" ,"onNetworkSuccess" )
                        rongCloudToken = data.optString("token")
                        SharedPrefs.setRongCloudToken(appContext , rongCloudToken!!)
                        SharedPrefs.setRongCloudChangeToken(appContext , "1")
                        connectRongCloud(rongCloudToken!!)
                    }
                    override fun onNetworkFail(url: String, msg: String, code: Int) {
                        Log.d("RongCloudManager" ,"onNetworkFail : " + msg )
                    }
                })
            }else{
                Log.d("RongCloudManager" , "融云Token已存在")
                connectRongCloud(rongCloudToken!!)
            }
        }

        private fun connectRongCloud(rongCloudToken : String) {
            // 从 APP 服务获取到的 token，也可以命令行生成Token 。
            // 注意, 建立连接成功之后，第一次启动使用该token。 APP 需要负责缓存该 token.
            RongIMClient.connect(
                rongCloudToken,
                object : RongIMClient.ConnectCallback() {
                    override fun onSuccess(s: String?) {
                        Log.d("融云", "登录成功")
                    }

                    override fun onError(errorEnum: RongIMClient.ConnectionErrorCode) {
                        Log.d("融云", "登录失败 RongIMClient.ConnectionErrorCode = $errorEnum")
                    }

                    override fun onDatabaseOpened(code: RongIMClient.DatabaseOpenStatus) {
                        Log.d("融云", "打开数据库 databaseOpenStatus = $code")
                    }
                })

            // 设置消息接收监听器。
            RongIMClient.setOnReceiveMessageListener(object : RongIMClient.OnReceiveMessageWrapperListener() {
                override fun onReceived(message: Message, left: Int, hasPackage: Boolean, offline: Boolean): Boolean {
                    Log.d("融云", "收到信息 message = $message")
                    val textMessage = message.content as? TextMessage
                    if (textMessage != null) {
                        val content : String? = textMessage.content
                        val extra : String = textMessage.extra ?: "{}"
                        showMessage(content!!,extra)
                        val activityClassName : String? = activity?.javaClass?.name
                        if(activityClassName == "com.minovan.contact.MainActivity"){
                            var mainActivity : MainActivity = activity as MainActivity
                            mainActivity.loadUnreadCount()
                        }
                        return true //当return true时，自己处理提醒  不会调用app
                    }
                    return false //当return false 时，app会处理提醒与未读数
                }
            } as IRongCoreListener.OnReceiveMessageListener)

            //设置连接状态监听器。
            RongIMClient.setConnectionStatusListener(object : RongIMClient.ConnectionStatusListener {
                override fun onChanged(status: RongIMClient.ConnectionStatusListener.ConnectionStatus?) {
                    Log.d("融云", "融云状态变更 ConnectionStatus = $status")
                }
            })
        }

        private fun showNotification(msgTitle : String, toIntent: Intent?) {
            //就是可以显示RC通知
            val nm = SystemUtils.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "importantNotificationChannelId",
                    "Important notice",
                    NotificationManager.IMPORTANCE_HIGH
                )
                nm.createNotificationChannel(channel)
            }
            var pendingIntent : PendingIntent ;
            if (toIntent != null) {
                pendingIntent = PendingIntent.getActivities(
                    SystemUtils.getApplicationContext(),
                    System.currentTimeMillis().toInt(),
                    arrayOf(toIntent),
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                val packageManager: PackageManager = SystemUtils.getApplicationContext().packageManager
                val launchQAppIntent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
                pendingIntent = PendingIntent.getActivity(
                    SystemUtils.getApplicationContext(),
                    System.currentTimeMillis().toInt(),
                    launchQAppIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
            // 设置大文本样式
            val bigTextStyle = NotificationCompat.BigTextStyle()
                .setBigContentTitle(msgTitle)
                .bigText("")
            val builder = NotificationCompat.Builder(
                SystemUtils.getApplicationContext(),
                "importantNotificationChannelId"
            )
                .setContentTitle(msgTitle)
                .setContentText("")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setStyle(bigTextStyle)
                .setPriority(NotificationCompat.PRIORITY_MAX) // 设置优先级为最高
                .setContentIntent(pendingIntent)
            val notification = builder.build()
            nm.notify(123, notification)
        }

        fun logout() {
            RongIMClient.getInstance().logout();
            //logout会断开链接
        }

        private fun showMessage(msgTitle : String ,  extra : String) {
            val bodyJSONObj =  JSONObject(extra)
            if (bodyJSONObj.has("type")) {
                val type = bodyJSONObj.get("type").toString()
                if (type == "1") {
                    if (bodyJSONObj.has("id")) {
                        val siteId = bodyJSONObj.get("id")
                        //点击直接跳转到某一个具体工事的Call History
                        val toIntent = Intent(
                            activity!!,
                            SitePartHistoryActivity::class.java
                        )
                        toIntent.putExtra("siteNo", ""+siteId)
                        showNotification(msgTitle , toIntent)
                    }
                }else if (type == "2") {
                    //点击直接跳转到Emergency Message页面
                    showNotification(msgTitle , Intent(activity!!, NotificationsActivity::class.java))
                }  else if (type == "3" || type == "4" ) {
                    //点击直接跳转到Site Purview页面 or SiteContactActivity

                    var siteId = ""
                    val siteIdObj = bodyJSONObj.get("id")?.toString()
                    if (siteIdObj != null) {
                        siteId = siteIdObj!!
                    }
                    OkHttpClientUtil.getSiteInformation(
                        activity!!,
                        siteId,
                        object : NetworkCallback {
                            override fun onNetworkSuccess(url: String, data: JSONObject) {
                                val myGSon = Gson()
                                val detailJsonStr = data.optString("detail")
                                val siteItem =
                                    myGSon.fromJson<SiteBean>(
                                        detailJsonStr,
                                        object :
                                            TypeToken<SiteBean>() {}
                                            .getType()
                                    ) ?: return
                                showSiteContact(msgTitle , type , siteItem)
                            }
                            override fun onNetworkFail(url: String, msg: String, code: Int) {
                                Log.d( this.javaClass.name, "getSiteInformation onNetworkFail: $msg")

                            }
                        })

                } else if (type == "5") {
                    //点击直接跳转到某一条新闻的具体页面
                    val siteId = bodyJSONObj.get("id")
                    val toIntent = Intent(activity!!, NewsDetailActivity::class.java)
                    toIntent.putExtra("title", activity!!.getResources().getString(R.string.news_detail_title))
                    toIntent.putExtra("id", ""+siteId)
                    showNotification(msgTitle , toIntent)
                } else if (type == "6") {
                    //在WebActivity中打开URL
                    val urlValue = bodyJSONObj.get("id")
                    val toIntent = Intent(activity!! , WebActivity::class.java)
                    toIntent.putExtra("title", "详情")
                    toIntent.putExtra("url", ""+urlValue)
                    showNotification(msgTitle , toIntent)
                }
            } else {
                showNotification(msgTitle , null)
            }
        }

        fun showSiteContact(msgTitle : String , type : String , siteItem : SiteBean) {
            if (type == "3"){
                //跳转到SitePurviewActivity
                val confirmPreviewIntent = Intent(activity!!, SitePurviewActivity::class.java)
                confirmPreviewIntent.putExtra("site", Gson().toJson(siteItem))
                showNotification(msgTitle , confirmPreviewIntent)
            }else if (type == "4"){
                    //可以预览联系人时跳转到SiteContactActivity
                if(siteItem.canPreviewContact()){
                    val myIntent = Intent(activity!!, SiteContactActivity::class.java)
                    myIntent.putExtra("previewMode", "1")
                    myIntent.putExtra("site", Gson().toJson(siteItem))
                    showNotification(msgTitle , myIntent)
                }else{
                        //无权预览，仅显示通知
                        showNotification(msgTitle , null)

                }
            }
        }
    }
}
