/*
 * Sends the app's requests to its backend server over HTTP. Most public methods in the companion
 * object read the stored user id from SharedPrefs, build an endpoint URL by appending a fixed path
 * to domain, and collect string parameters in a HashMap. Each then hands the URL, the parameters
 * and the caller's callback to a task object run on a newly started Thread, so the method returns
 * before any network work and the caller learns the outcome through the callback. The internal
 * get, post and postJsonStr helpers turn a URL, parameters and the stored token into an OkHttp
 * request carrying the accessToken header and enqueue it. getQueryParam and getBodyParam serialize
 * the map, and the only mutable shared state is the two loading flags.
 */
package com.minovan.contact.util

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.luck.picture.lib.entity.LocalMedia
import com.minovan.contact.R
import com.minovan.contact.bean.SiteContactListBean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Holds no instance state: every member lives in the companion object, so callers use
 * OkHttpClientUtil.get, OkHttpClientUtil.loginWithPassword and the rest without creating an
 * instance.
 */
class OkHttpClientUtil {
    /**
     * The two internal flags are the only mutable fields. domain has a getter rather than a stored
     * value, so each URL built below picks up its current value at the moment the method is
     * called.
     */
    companion object {

        // read on each request, so a run can point the app at another server: -Dcontact.domain=<url>
        private val domain: String get() = System.getProperty("contact.domain", "https://api.alarm-app.example/app/api")

        /**
         * Header name under which get, post and postJsonStr send the stored login token. When
         * SharedPrefs holds no token, the header is still added, with an empty value.
         */
        private const val header_token = "accessToken"
        /**
         * Checked by getNotificationsUnreadCount: while true, that call returns at once, starting
         * no thread and never calling its callback. It is internal, so it can be read and written
         * from elsewhere in the module; this object only reads it.
         */
        internal var loadingUnreadCount = false
        /**
         * Same role as loadingUnreadCount, but for getPopViewList. The two flags are independent,
         * so one request can be skipped while the other still goes out.
         */
        internal var loadingPopViewList = false
        /**
         * Code passed to onNetworkFail when getRongCloudToken gives up before any request because
         * no user id is stored. It is not used anywhere else here.
         */
        private const val defaultFailCode = -1000

        /**
         * Builds the query string from the map as key=value pairs joined by &. Only values are
         * URL-encoded, in form style, so a space becomes +. Keys are written as they are. Pairs
         * follow HashMap iteration order, which is not insertion order. Example: {page=1, q=a b}
         * gives page=1&q=a+b or q=a+b&page=1. An empty map gives an empty string.
         */
        private fun getQueryParam(paramsMap: HashMap<String, String>): String {
            val stringBuilder = StringBuilder()
            var index = 0
            // index counts the pairs already written, so the & separator goes before every pair
            // but the first. One entry gives no & at all.
            for (item in paramsMap.keys) {
                if (index > 0) {
                    stringBuilder.append("&")
                }
                // The lookup always finds a value, because the key comes from the same map and the
                // map's type holds no null values. Encoding is fixed to UTF-8, so non-ASCII text
                // becomes percent-encoded UTF-8 bytes.
                stringBuilder.append(String.format("%s=%s", item, URLEncoder.encode(paramsMap[item], "utf-8")))
                index++
            }
            return stringBuilder.toString()
        }

        /**
         * Builds the text of one JSON object from the map, one member per entry, in HashMap
         * iteration order. Each key is placed between quotes as it is. A value reaches the server
         * as a JSON string unless the whole value is one JSON object or array, in which case it is
         * nested. An empty map gives {}.
         */
        private fun getBodyParam(paramsMap: HashMap<String, String>): String {
            // A value that looks like a JSON object or array is nested only when it parses as
            // complete JSON. It is then written back out in strict form.
            val stringBuilder = StringBuilder()
            stringBuilder.append("{")
            var index = 0
            for (item in paramsMap) {
                var value = item.value
                if (value == null) value = ""
                // Commas go only between members, never before the first or after the last, so the
                // object stays valid for one entry or many.
                if (index > 0) {
                    stringBuilder.append(",")
                }
                // The trimmed copy is parsed to detect JSON. The parsed element, written back out,
                // is what gets appended in the JSON branch.
                val formatValue = value.trim()
                // 判断是否字符串是json类型
                val jsonValue: JsonElement? = if (formatValue.startsWith("{") && formatValue.endsWith("}") ||
                    formatValue.startsWith("[") && formatValue.endsWith("]")) {
                    // A strict reader takes no bare words such as [urgent], and peek fails on
                    // anything after the first value.
                    val reader = JsonReader(StringReader(formatValue))
                    // Example: " [1, 2] " trims to "[1, 2]", reads as an array and leaves the
                    // reader at END_DOCUMENT, so it is kept and later written as [1,2]. With
                    // "[1][2]", the first array reads fine, but the peek after it does not report
                    // END_DOCUMENT, so the result is null and the text is quoted instead.
                    try {
                        // The JsonElement adapter reads one value into a generic tree without
                        // binding it to any class. Any object or array shape is therefore
                        // accepted, as long as the syntax holds.
                        Gson().getAdapter(JsonElement::class.java).read(reader)
                            .takeIf { reader.peek() == JsonToken.END_DOCUMENT }
                    } catch (e: IOException) {
                        // Malformed input such as {a:1}, with its unquoted name, or [1,] ends here
                        // as null. The value is then sent as a quoted string rather than failing
                        // the whole body.
                        null
                    }
                } else null
                if (jsonValue != null) {
                    // Only a value that parses as one complete JSON document is nested. A plain
                    // string such as "{abc}" falls through and is quoted below.
                    stringBuilder.append("\"" + item.key + "\":" + jsonValue.toString())
                } else {
                    stringBuilder.append("\"" + item.key + "\":" + Gson().toJson(value))
                }
                index++
            }
            stringBuilder.append("}")
            return stringBuilder.toString()
        }

        /**
         * Creates a new client on every call, with 70-second connect, read and write timeouts.
         * Each request made through get, post or postJsonStr therefore gets its own client rather
         * than sharing one.
         */
        internal fun httpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(70000, TimeUnit.MILLISECONDS)
                .readTimeout(70000, TimeUnit.MILLISECONDS)
                .writeTimeout(70000, TimeUnit.MILLISECONDS)
                .build()
        }

        /**
         * Sends an asynchronous GET to postfixUrl, with the map as the query string. postfixUrl is
         * used as the whole request URL and domain is not prepended, so it must be a full http or
         * https URL. A string without a scheme makes url() throw IllegalArgumentException on the
         * caller's thread.
         */
        internal fun get(
            context: Context,
            postfixUrl: String,
            paramsMap: HashMap<String, String>,
            callback: NetworkCallback
        ) {
            val client: OkHttpClient = httpClient()
            val queryParamsUrl = String.format("%s?%s", "$postfixUrl", getQueryParam(paramsMap))
            // A missing token is sent as an empty accessToken header instead of the header being
            // left out.
            val token: String = SharedPrefs.getToken(context) ?: ""
            val request: Request = Request.Builder()
                .url(queryParamsUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("charset", "utf-8")
                .addHeader(header_token, token)
                .get()
                .build()
            // enqueue returns at once, and OkHttp runs the call on its own dispatcher threads.
            // GetResponseCallback receives postfixUrl, the callback and the context in that order,
            // which differs from the order the post callbacks take.
            client.newCall(request).enqueue(GetResponseCallback(postfixUrl, callback, context))
        }

        /**
         * Asynchronous POST whose body is the JSON object that getBodyParam builds from the map.
         * As in get, postfixUrl is the full request URL.
         */
        internal fun post(
            context: Context,
            postfixUrl: String,
            paramsMap: HashMap<String, String>,
            callback: NetworkCallback
        ) {
            val token: String = SharedPrefs.getToken(context) ?: ""
            val mediaType = "application/json".toMediaType()
            // OkHttp encodes the String as UTF-8 and adds charset=utf-8 to the body's media type,
            // because the given media type names no charset.
            val requestBody: RequestBody = getBodyParam(paramsMap).toRequestBody(mediaType)
            val request: Request = Request.Builder()
                .url(postfixUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("charset", "utf-8")
                .addHeader(header_token, token)
                .post(requestBody)
                .build()
            // PostCallback takes the URL, the context and the callback, the same objects as
            // GetResponseCallback in a different order. Swapping them fails to compile only where
            // the types differ.
            httpClient().newCall(request).enqueue(PostCallback(postfixUrl, context, callback))
        }

        /**
         * Same request shape as post, but the body is jsonStr sent exactly as given. The caller
         * builds the JSON, and nothing here checks or reformats it.
         */
        internal fun postJsonStr(
            context: Context,
            postfixUrl: String,
            jsonStr: String,
            callback: NetworkCallback
        ) {
            val token: String = SharedPrefs.getToken(context) ?: ""
            val mediaType = "application/json".toMediaType()
            // An invalid or empty string is still sent, and only the server can reject it. Its
            // bytes go out as UTF-8, as in post.
            val requestBody: RequestBody = jsonStr.toRequestBody(mediaType)
            val request: Request = Request.Builder()
                .url(postfixUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("charset", "utf-8")
                .addHeader(header_token, token)
                .post(requestBody)
                .build()
            httpClient().newCall(request).enqueue(PostJsonStrCallback(postfixUrl, context, callback))
        }

        /**
         * Only forwards to Utils.showUserInvalidDialog with the given context. Nothing in this
         * object calls it.
         */
        fun showTokenInvalid(context: Context) {
            Utils.showUserInvalidDialog(context)
        }

        /**
         * 用户账号密码登录
         */
        fun loginWithPassword(
            context: Context,
            username: String?,
            password: String?,
            callback: NetworkCallback
        ) {
            // domain is read here, at call time, so a change to the contact.domain property
            // affects the next login but not a request already started.
            val loginWithPasswordUrl = "${domain}/user/loginWithPw"
            val paramsMap = HashMap<String, String>()
            // A null username or password becomes an empty string, so both keys are always present
            // and the request is still started.
            paramsMap["username"] = username ?: ""
            paramsMap["password"] = password ?: ""
            // The task runs on a plain new Thread that is neither kept nor joined. Every method
            // below that starts a Thread follows this pattern: it returns before any network work,
            // and the outcome reaches the caller through the callback.
            val t = Thread(
                LoginWithPasswordTask(
                    context,
                    loginWithPasswordUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 用户手机号验证码登录
         */
        fun loginWithVerfication(
            context: Context,
            mobile: String?,
            verification: String?,
            callback: NetworkCallback
        ) {
            // Same shape as loginWithPassword, keyed by mobile and verification. Nulls become
            // empty strings.
            val loginWithVerficationUrl = "${domain}/user/loginWithVerification"
            val paramsMap = HashMap<String, String>()
            paramsMap["mobile"] = mobile ?: ""
            paramsMap["verification"] = verification ?: ""
            val t = Thread(
                LoginWithVerficationTask(
                    context,
                    loginWithVerficationUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 用户微信登录
         */
        fun loginWechat(
            context: Context,
            openId: String?,
            nickname: String?,
            avatarUrl: String?,
            callback: NetworkCallback
        ) {
            // loginType is fixed at the text 1 on every call, as it is in bindPhoneNumber,
            // bindWechat and unbindWechat.
            val loginWechatUrl = "${domain}/user/thirdPartyLogin"
            val paramsMap = HashMap<String, String>()
            paramsMap["loginType"] = "1"
            // Unlike the ?: "" used elsewhere, toString() on a null String? gives the four-letter
            // text null. A missing openId is therefore sent as wxOpenid=null rather than empty,
            // and the same holds for nickname and avatarUrl.
            paramsMap["wxOpenid"] = openId.toString()
            paramsMap["displayName"] = nickname.toString()
            paramsMap["avatar"] = avatarUrl.toString()
            val t = Thread(
                LoginWechatTask(
                    context,
                    loginWechatUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * userId comes from the caller here, not from SharedPrefs as in most other methods. The
         * value is sent exactly as given.
         */
        fun logout(context: Context, userId: String, callback: NetworkCallback) {
            val logoutUrl = "${domain}/user/logout"
            val paramsMap = HashMap<String, String>()
            paramsMap["userId"] = userId
            val t = Thread(
                LogoutTask(
                    context,
                    logoutUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * Looks the user up by the caller's userName. No value is read from SharedPrefs before the
         * thread starts.
         */
        fun getTel(context: Context, userName: String, callback: NetworkCallback) {
            val getTelUrl = "${domain}/user/getTel"
            val paramsMap = HashMap<String, String>()
            paramsMap["userName"] = userName
            val t = Thread(
                TelTask(
                    context,
                    getTelUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * A null mobile becomes an empty string and the request is still started. Nothing here
         * checks the number's format before it is sent.
         */
        fun sendVerification(context: Context, mobile: String?, callback: NetworkCallback) {
            val sendVerificationUrl = "${domain}/user/verification"
            val paramsMap = HashMap<String, String>()
            paramsMap["mobile"] = mobile ?: ""
            val t = Thread(
                SendVerificationRunnable(
                    context,
                    sendVerificationUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        fun checkVerification(
            context: Context,
            mobile: String?,
            verification: String?,
            callback: NetworkCallback
        ) {
            // Sends the same keys as loginWithVerfication, mobile and verification, but to the
            // checkVerification path and through CheckVerificationTask.
            val checkVerificationUrl = "${domain}/user/checkVerification"
            val paramsMap = HashMap<String, String>()
            paramsMap["mobile"] = mobile ?: ""
            paramsMap["verification"] = verification ?: ""
            val t = Thread(
                CheckVerificationTask(
                    context,
                    checkVerificationUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        fun getUserDetail(context: Context, callback: NetworkCallback) {
            // The stored user id is sent under the key id, not userId. With no stored id, it is an
            // empty string and the request still starts.
            val userId = SharedPrefs.getUserId(context) ?: ""
            val getUserDetailUrl = "${domain}/user/getUserInfo"
            val paramsMap = HashMap<String, String>()
            paramsMap["id"] = userId
            val t = Thread(
                UserDetailTask(
                    context,
                    getUserDetailUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * No parameter map is built: the id goes straight to DeleteUserTask. That constructor
         * takes id first, before context, unlike the map-based tasks.
         */
        fun deleteUser(context: Context, id: String, callback: NetworkCallback) {
            val deleteUserUrl = "${domain}/user/deleteUser"
            val t = Thread(
                DeleteUserTask(id, context, deleteUserUrl, callback)
            )
            t.start()
        }

        /**
         * Takes no parameters. Only the context, the URL and the callback reach
         * NewVersionRunnable.
         */
        fun getNewVersion(context: Context, callback: NetworkCallback) {
            val getNewVersionUrl = "${domain}/user/version"
            val t = Thread(
                NewVersionRunnable(
                    context, getNewVersionUrl, callback
                )
            )
            t.start()
        }

        /**
         * Same shape as getNewVersion, but under the helpcenter path and through
         * PrivateVersionRunnable.
         */
        fun getPrivateVersion(context: Context, callback: NetworkCallback) {
            val getPrivateVersionUrl = "${domain}/helpcenter/protocol"
            val t = Thread(
                PrivateVersionRunnable(
                    context, getPrivateVersionUrl, callback
                )
            )
            t.start()
        }

        fun bindPhoneNumber(
            context: Context,
            mobile: String?,
            displayName: String?,
            code: String?,
            avatar: String?,
            openId: String?,
            callback: NetworkCallback
        ) {
            val bindPhoneNumberUrl = "${domain}/user/bindThirdPartyId"
            val paramsMap = HashMap<String, String>()
            paramsMap["loginType"] = "1"
            // Every nullable argument becomes an empty string, so all six keys are always present
            // in the map, even when the caller has no value for them.
            paramsMap["mobile"] = mobile ?: ""
            paramsMap["displayName"] = displayName ?: ""
            paramsMap["code"] = code ?: ""
            paramsMap["avatar"] = avatar ?: ""
            paramsMap["wxOpenid"] = openId ?: ""
            val t = Thread(
                BindPhoneNumberTask(
                    context,
                    bindPhoneNumberUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 绑定微信
         */
        fun bindWechat(
            context: Context,
            openId: String?,
            nickname: String?,
            avatarUrl: String?,
            callback: NetworkCallback
        ) {
            // userId may be null here. Like the WeChat fields, it is turned into text with
            // toString(), so a missing id is sent as the text null rather than empty.
            val userId: String? = SharedPrefs.getUserId(context)
            val bindWechatUrl = "${domain}/user/thirdPartyIdBind"
            val paramsMap = HashMap<String, String>()
            paramsMap["loginType"] = "1"
            paramsMap["wxOpenid"] = openId.toString()
            paramsMap["displayName"] = nickname.toString()
            paramsMap["avatar"] = avatarUrl.toString()
            paramsMap["userId"] = userId.toString()
            val t = Thread(
                BindWechatTask(
                    context,
                    bindWechatUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 解绑微信
         */
        fun unbindWechat(context: Context, callback: NetworkCallback) {
            // As in bindWechat, a missing stored id becomes the text null through toString().
            // loginType is again fixed at 1.
            val userId: String? = SharedPrefs.getUserId(context)
            val unbindWechatUrl = "${domain}/user/unbindWechat"
            val paramsMap = HashMap<String, String>()
            paramsMap["loginType"] = "1"
            paramsMap["userId"] = userId.toString()
            val t = Thread(
                UnbindWechatRunnable(
                    context,
                    unbindWechatUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 用户信息设置
         */
        fun resetInfo(
            context: Context,
            mobile: String?,
            displayName: String?,
            password: String?,
            newPassword: String?,
            weixin: String?,
            alipay: String?,
            callback: NetworkCallback
        ) {
            // All six keys are always present. A null argument becomes an empty string, so the
            // server receives an empty value rather than a missing key and cannot tell "not given"
            // from "cleared".
            val requestResetUrl = "${domain}/user/reset"
            val paramsMap = HashMap<String, String>()
            paramsMap["mobile"] = mobile ?: ""
            paramsMap["displayName"] = displayName ?: ""
            paramsMap["password"] = password ?: ""
            paramsMap["newPassword"] = newPassword ?: ""
            paramsMap["weixin"] = weixin ?: ""
            paramsMap["alipay"] = alipay ?: ""
            // displayName is passed a second time on its own, still nullable, next to the map that
            // already holds it as text. A null here is passed as null, while the map holds "".
            val t = Thread(
                ResetInfoRunnable(
                    context,
                    requestResetUrl,
                    paramsMap,
                    displayName,
                    callback
                )
            )
            t.start()
        }

        fun resetPassword(
            context: Context,
            mobile: String,
            newPassword: String,
            callback: NetworkCallback
        ) {
            // Both arguments are non-null, and no value is read from SharedPrefs. The account is
            // identified only by the mobile text.
            val resetPasswordUrl = "${domain}/user/password"
            val paramsMap = HashMap<String, String>()
            paramsMap["mobile"] = mobile
            paramsMap["newPassword"] = newPassword
            val t = Thread(
                ResetPasswordRunnable(
                    context,
                    resetPasswordUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        fun firstChangePassword(
            context: Context,
            userId: String,
            password: String,
            callback: NetworkCallback
        ) {
            // The caller's user id goes under the key id, as in getUserDetail, together with the
            // new password.
            val firstChangePasswordUrl =
                "${domain}/user/firstupdatepassword"
            val paramsMap = HashMap<String, String>()
            paramsMap["id"] = userId
            paramsMap["password"] = password
            val t = Thread(
                FirstChangePasswordTask(
                    context,
                    firstChangePasswordUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 上传头像图片
         */
        fun uploadAvatar(
            context: Context,
            file: File,
            callback: NetworkCallback
        ) {
            // The File object itself goes to UploadAvatarTask rather than a map. The stored user
            // id falls back to an empty string when absent.
            val userId: String? = SharedPrefs.getUserId(context)
            val uploadAvatarUrl = "${domain}/user/uploadImage"
            val t = Thread(
                UploadAvatarTask(
                    context, file, userId ?: "", uploadAvatarUrl, callback
                )
            )
            t.start()
        }

        /**
         * 用户反馈
         */
        fun feedback(
            context: Context,
            id: String,
            remark: String?,
            callback: NetworkCallback
        ) {
            // The caller's id is sent under the key user. A null remark becomes an empty string.
            val getFeedbackUrl = "${domain}/order/feedback"
            val paramsMap = HashMap<String, String>()
            paramsMap["user"] = id
            paramsMap["remark"] = remark ?: ""
            val t = Thread(
                FeedbackTask(
                    context,
                    getFeedbackUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取服务类型列表
         */
        fun getServiceTypes(
            context: Context,
            callback: NetworkCallback
        ) {
            val userId: String? = SharedPrefs.getUserId(context)
            val getServiceTypesUrl = "${domain}/order/getOrderType"
            // The map stays empty, so ServiceTypesRunnable gets the URL and no parameters.
            val paramsMap = HashMap<String, String>()
            val t = Thread(
                ServiceTypesRunnable(
                    context,
                    getServiceTypesUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 工单列表
         */
        fun getOrderList(
            context: Context,
            status: String,
            page: Int,
            callback: NetworkCallback
        ) {
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val getOrderListUrl = "${domain}/order/selectOrderList"
            val paramsMap = HashMap<String, String>()
            paramsMap["status"] = status
            // page is sent as its decimal text, so 2 becomes "2". status is passed through exactly
            // as the caller gives it.
            paramsMap["page"] = page.toString()
            paramsMap["userId"] = userId
            val t = Thread(
                OrderListRunnable(
                    context,
                    getOrderListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 工单详情数据
         */
        fun getOrderDetailData(
            context: Context,
            orderId: String,
            callback: NetworkCallback
        ) {
            // Only orderId is sent. No user id is read from SharedPrefs for this request.
            val getOrderDetailUrl = "${domain}/order/selectOrderDetail"
            val paramsMap = HashMap<String, String>()
            paramsMap["orderId"] = orderId
            val t = Thread(
                OrderDetailDataRunnable(
                    context,
                    getOrderDetailUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 取消工单
         */
        fun cancelOrder(context: Context, orderId: String, callback: NetworkCallback) {
            // Like deleteUser, no map is built: orderId goes straight to CancelOrderTask as its
            // first argument.
            val cancelOrderUrl = "${domain}/order/cancelOrder"
            val t = Thread(
                CancelOrderTask(orderId, context, cancelOrderUrl, callback)
            )
            t.start()
        }

        /**
         * The selected media list may be null and is passed on unchanged. The other fields are
         * separate String arguments of the task in the order files, userId, orderId, remark, star,
         * url. Reordering them here would swap values without a compile error.
         */
        fun submitComment(
            context: Context,
            userId: String,
            orderId: String,
            remark: String,
            star: String,
            files: ArrayList<LocalMedia>?,
            callback: NetworkCallback
        ) {
            val submitCommentUrl = "${domain}/order/uploadPicAddRemarkOrder"
            val t = Thread(
                SubmitCommentRunnable(
                    context,
                    files,
                    userId,
                    orderId,
                    remark,
                    star,
                    submitCommentUrl,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取帮助中心TAB
         */
        fun getHelpTabs(
            context: Context,
            callback: NetworkCallback
        ) {
            // Sends an empty map, so HelpTabsRunnable gets no parameters.
            val getHelpTabsUrl = "${domain}/helpcenter/getTypeName"
            val paramsMap = HashMap<String, String>()
            val t = Thread(
                HelpTabsRunnable(
                    context,
                    getHelpTabsUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 帮助中心列表
         */
        fun getHelpList(
            context: Context,
            page: Int,
            size: Int,
            msgType: Int,
            callback: NetworkCallback
        ) {
            val getHelpListUrl = "${domain}/helpcenter/helpinfocommon"
            val paramsMap = HashMap<String, String>()
            paramsMap["page"] = page.toString()
            // The size argument is sent under the key limit, so size 20 becomes limit "20".
            // getHelpCatList, getSiteHistoryList, getNotificationsList and getNewsList use the
            // same naming.
            paramsMap["limit"] = size.toString()
            paramsMap["msgType"] = msgType.toString()
            val t = Thread(
                HelpListRunnable(
                    context,
                    getHelpListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 帮助中心列表(TAB)
         */
        fun getHelpCatList(
            context: Context,
            cat: String,
            page: Int,
            size: Int,
            msgType: Int,
            callback: NetworkCallback
        ) {
            // Same parameters as getHelpList plus cat, sent to the helpinfo path instead of
            // helpinfocommon.
            val getHelpCatListUrl = "${domain}/helpcenter/helpinfo"
            val paramsMap = HashMap<String, String>()
            paramsMap["cat"] = cat
            paramsMap["page"] = page.toString()
            paramsMap["limit"] = size.toString()
            paramsMap["msgType"] = msgType.toString()
            val t = Thread(
                GetHelpCatListTask(
                    context,
                    getHelpCatListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取所有场地
         */
        fun getSites(context: Context, callback: NetworkCallback) {
            val paramsMap: HashMap<String, String> = HashMap<String, String>()
            // With no stored id, the request goes out with an empty userId rather than being
            // skipped.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            paramsMap.put("userId", userId)
            val getSitesUrl = "${domain}/site/list"
            val t = Thread(
                SitesTask(
                    context,
                    getSitesUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取所有场地（含分区）
         */
        fun getSitesWithParts(context: Context, callback: NetworkCallback) {
            val paramsMap: HashMap<String, String> = HashMap<String, String>()
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            paramsMap.put("userId", userId)
            // Sends the same single userId parameter as getSites, to the listWithChildren path
            // instead of list.
            val getSitesWithPartsUrl = "${domain}/site/listWithChildren"
            val t = Thread(
                SitesWithPartsTask(
                    context,
                    getSitesWithPartsUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取场地详情(分战区分场地)
         */
        fun getSiteDetail(context: Context, siteNo: String, callback: NetworkCallback) {
            // userId comes from SharedPrefs and siteNo from the caller. getAlarmCloudDetail calls
            // the same path without the userId.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val getSiteDetailUrl = "${domain}/site/detail"
            val paramsMap = HashMap<String, String>()
            paramsMap["userId"] = userId
            paramsMap["siteNo"] = siteNo
            val t = Thread(
                SiteDetailTask(
                    context,
                    getSiteDetailUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取场地信息
         */
        fun getSiteInformation(context: Context, siteNo: String, callback: NetworkCallback) {
            // Same parameters as getSiteDetail, userId and siteNo, sent to the information path.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val getSiteInformationUrl = "${domain}/site/information"
            val paramsMap = HashMap<String, String>()
            paramsMap["userId"] = userId
            paramsMap["siteNo"] = siteNo
            val t = Thread(
                SiteInformationTask(
                    context,
                    getSiteInformationUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 实时状态获取
         */
        fun getSiteChildStatus(
            context: Context,
            siteNo: String,
            callback: NetworkCallback
        ) {
            // Same userId and siteNo parameters, sent to the childStatus path through
            // SiteChildStatusTask.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val getSiteChildStatusUrl = "${domain}/site/childStatus"
            val paramsMap = HashMap<String, String>()
            paramsMap["userId"] = userId
            paramsMap["siteNo"] = siteNo
            val t = Thread(
                SiteChildStatusTask(
                    context,
                    getSiteChildStatusUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取警报中心详情，智安云操作
         */
        fun getAlarmCloudDetail(
            context: Context,
            siteNo: String,
            callback: NetworkCallback
        ) {
            // Uses the same /site/detail path as getSiteDetail, but sends only siteNo, with no
            // userId, and hands the result to GetAlarmCloudDetailTask instead.
            val getAlarmCloudDetailUrl = "${domain}/site/detail"
            val paramsMap = HashMap<String, String>()
            paramsMap["siteNo"] = siteNo
            val t = Thread(
                GetAlarmCloudDetailTask(
                    context,
                    getAlarmCloudDetailUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 场地分区操作
         */
        fun partStatusChange(
            context: Context,
            siteNo: String,
            areaId: String,
            partitionNumber: String,
            partitionOCStatus: String,
            password: String,
            callback: NetworkCallbackWithMsg
        ) {
            // The callback here is a NetworkCallbackWithMsg rather than a NetworkCallback, so a
            // caller must supply that type. The password goes into the map alongside the site,
            // area and partition fields.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val partStatusChangeUrl = "${domain}/site/partStatusChange"
            val paramsMap = HashMap<String, String>()
            paramsMap["userId"] = userId
            paramsMap["siteNo"] = siteNo
            paramsMap["areaId"] = areaId
            paramsMap["partitionNumber"] = partitionNumber
            paramsMap["partitionOCStatus"] = partitionOCStatus
            paramsMap["password"] = password
            val t = Thread(
                PartStatusChangeTask(
                    context,
                    partStatusChangeUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 输出组件的开关控制
         */
        fun outputStatusChange(
            context: Context,
            siteNo: String,
            areaId: String,
            outputId: String,
            outputStatus: String,
            password: String,
            time: String,
            isAlarmCloud: Boolean,
            callback: NetworkCallback
        ) {
            // Seven keys are sent, all as text exactly as the caller gives them, including time.
            // The stored user id falls back to an empty string.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val outputStatusChangeUrl = "${domain}/site/outputStatusChange"
            val paramsMap = HashMap<String, String>()
            paramsMap["userId"] = userId
            paramsMap["siteNo"] = siteNo
            paramsMap["areaId"] = areaId
            paramsMap["outputId"] = outputId
            paramsMap["outputStatus"] = outputStatus
            paramsMap["password"] = password
            paramsMap["time"] = time
            val t = Thread(
                OutputStatusChangeTask(
                    context,
                    outputStatusChangeUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 场地历史记录
         */
        fun getSiteHistoryList(
            context: Context,
            page: Int,
            size: Int,
            siteNo: String,
            partId: String,
            callback: NetworkCallback
        ) {
            // page and size are sent as decimal text under page and limit, with siteNo and partId
            // as given. No user id is read for this request.
            val getSiteHistoryListUrl = "${domain}/site/history"
            val paramsMap = HashMap<String, String>()
            paramsMap["page"] = page.toString()
            paramsMap["limit"] = size.toString()
            paramsMap["siteNo"] = siteNo
            paramsMap["partId"] = partId
            val t = Thread(
                SiteHistoryListTask(
                    context,
                    getSiteHistoryListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取服务器信息alarmServerInfo模块
         */
        fun getAlarmServerInfo(
            context: Context,
            cloudAreaId: String,
            siteNo: String,
            callback: NetworkCallback
        ) {
            // cloudAreaId and siteNo come from the caller, and userId from SharedPrefs.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val getAlarmServerInfoUrl = "${domain}/site/alarmInfo"
            val paramsMap = HashMap<String, String>()
            paramsMap["cloudAreaId"] = cloudAreaId
            paramsMap["userId"] = userId
            paramsMap["siteNo"] = siteNo
            val t = Thread(
                GetAlarmServerInfoTask(
                    context,
                    getAlarmServerInfoUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取安防云保存的Token值
         */
        fun getAlarmToken(
            context: Context,
            userId: String,
            siteNo: String,
            callback: NetworkCallback
        ) {
            // Unlike most site calls, userId comes from the caller here, not from SharedPrefs.
            val getAlarmTokenUrl = "${domain}/site/alarmToken"
            val paramsMap = HashMap<String, String>()
            paramsMap["userId"] = userId
            paramsMap["siteNo"] = siteNo
            val t = Thread(
                GetAlarmTokenTask(
                    context,
                    getAlarmTokenUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        fun addCameraLog(
            context: Context,
            siteNo: String,
            areaId: String,
            cameraId: String,
            callback: NetworkCallback
        ) {
            // put and the index form store entries the same way. The map holds the stored userId
            // plus siteNo, areaId and cameraId.
            val paramsMap: HashMap<String, String> = HashMap<String, String>()
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            paramsMap.put("userId", userId)
            paramsMap["siteNo"] = siteNo
            paramsMap["areaId"] = areaId
            paramsMap["cameraId"] = cameraId
            val addCameraLogUrl = "${domain}/site/cameraLog"
            val t = Thread(
                AddCameraLogTask(
                    context,
                    addCameraLogUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        fun getNotificationsTypes(context: Context, callback: NetworkCallback) {
            val paramsMap: HashMap<String, String> = HashMap<String, String>()
            // Sends an empty map, so NotificationsTypesRunnable gets no parameters.
            val getNotificationsTypesUrl = "${domain}/notification/types"
            val t = Thread(
                NotificationsTypesRunnable(
                    context,
                    getNotificationsTypesUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 消息中心列表
         */
        fun getNotificationsList(
            context: Context,
            page: Int,
            size: Int,
            type: Int,
            latestTime: String,
            callback: NetworkCallback
        ) {
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val getNotificationsListUrl = "${domain}/notification/list"
            val paramsMap = HashMap<String, String>()
            paramsMap["page"] = page.toString()
            paramsMap["limit"] = size.toString()
            paramsMap["type"] = type.toString()
            paramsMap["userId"] = userId
            // latestTime is passed through as the caller's text. page, size and type are turned
            // into decimal text.
            paramsMap["latestTime"] = latestTime
            val t = Thread(
                NotificationsListRunnable(
                    context,
                    getNotificationsListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        fun getNotificationsUnreadCount(context: Context, callback: NetworkCallback) {
            // When the flag is set, the request is skipped silently: the callback receives neither
            // success nor failure, so a caller must not wait on it.
            if (!loadingUnreadCount) {
                val userId: String = SharedPrefs.getUserId(context) ?: ""
                // The start time is read through the application context and sent as its
                // toString() text under startTime.
                val notificationStartTime = SharedPrefs.getNotificationStartTime(context.applicationContext)
                val paramsMap = HashMap<String, String>()
                val getNotificationsUnreadCountUrl = "${domain}/notification/unreadCount"
                paramsMap["userId"] = userId
                paramsMap["startTime"] = notificationStartTime.toString()
                val t = Thread(
                    NotificationsUnreadCountRunnable(
                        context,
                        getNotificationsUnreadCountUrl,
                        paramsMap,
                        callback,
                    )
                )
                t.start()
            }
        }

        fun getPopViewList(context: Context, callback: NetworkCallback) {
            // Gated on its own flag, as the unread-count call is on loadingUnreadCount.
            if (!loadingPopViewList) {
                val userId: String = SharedPrefs.getUserId(context) ?: ""
                val notificationStartTime = SharedPrefs.getNotificationStartTime(context.applicationContext)
                val paramsMap = HashMap<String, String>()
                val getPopViewListUrl = "${domain}/notification/popList"
                paramsMap["userId"] = userId
                // When loadingPopViewList is set, nothing is started and the callback is not
                // called, just as with the unread count.
                val t = Thread(
                    PopViewListRunnable(
                        context,
                        getPopViewListUrl,
                        paramsMap,
                        callback,
                    )
                )
                t.start()
            }
        }

        fun savePopViewReadStatus(context: Context, popMsgIds: String, callback: NetworkCallback) {
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val notificationStartTime = SharedPrefs.getNotificationStartTime(context.applicationContext)
            val paramsMap = HashMap<String, String>()
            val getPopViewListUrl = "${domain}/notification/savePopReadStatus"
            paramsMap["userId"] = userId
            // popMsgIds is sent as one string under notificationIds. Whatever list format it holds
            // is the caller's to choose and is not split here.
            paramsMap["notificationIds"] = popMsgIds

            val t = Thread(
                SavePopViewReadStatusRunnable(
                    context,
                    getPopViewListUrl,
                    paramsMap,
                    callback,
                )
            )
            t.start()
        }

        fun saveNotificationVisitHistory(context: Context, type: String, data: String, deviceParam: String, callback: NetworkCallback) {
            val userId: String? = SharedPrefs.getUserId(context)
            val paramsMap = HashMap<String, String>()
            val saveNotificationVisitHistoryUrl = "${domain}/notification/saveLinkVisitHistory"
            paramsMap["type"] = type
            paramsMap["data"] = data
            paramsMap["deviceParam"] = deviceParam
            // A missing stored id becomes the text null through toString(), not an empty string as
            // in the methods around it.
            paramsMap["userId"] = userId.toString()
            val t = Thread(
                SaveNotificationVisitHistoryRunnable(
                    context,
                    saveNotificationVisitHistoryUrl,
                    paramsMap,
                    callback,
                )
            )
            t.start()
        }

        fun getNewsTypes(context: Context, callback: NetworkCallback) {
            val paramsMap: HashMap<String, String> = HashMap<String, String>()
            // Sends an empty map, so NewsTypesRunnable gets no parameters.
            val getNewsTypesUrl = "${domain}/news/types"
            val t = Thread(
                NewsTypesRunnable(
                    context,
                    getNewsTypesUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        fun getNewsList(
            context: Context,
            searchKey: String,
            page: Int,
            size: Int,
            type: Int,
            callback: NetworkCallback
        ) {
            val paramsMap = HashMap<String, String>()
            val getNewsListUrl = "${domain}/news/list"
            // searchKey is sent as given, empty included. page, size and type are turned into
            // decimal text, with size under limit.
            paramsMap["searchKey"] = searchKey
            paramsMap["page"] = page.toString()
            paramsMap["limit"] = size.toString()
            paramsMap["type"] = type.toString()
            val t = Thread(
                NewsListRunnable(
                    context,
                    getNewsListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取轮播图
         */
        fun getBannerList(context: Context, type: Int, callback: NetworkCallback) {
            val paramsMap: HashMap<String, String> = HashMap<String, String>()
            val bannerListUrl = "${domain}/banner/list"
            // type is sent as decimal text. No user id is read for banners.
            paramsMap["type"] = type.toString()
            val t = Thread(
                GetBannerListTask(
                    context,
                    bannerListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 申请加群
         */
        fun applyJoin(
            context: Context,
            applyUserId: Long,
            providerUserId: Long,
            callback: NetworkCallback
        ) {
            val paramsMap: HashMap<String, String> = HashMap<String, String>()
            val applyJoinUrl = "${domain}/join/apply"
            // Both ids are Long and are sent as their decimal text, so 42L becomes "42".
            paramsMap["applyUserId"] = applyUserId.toString()
            paramsMap["providerUserId"] = providerUserId.toString()
            val t = Thread(
                ApplyJoinTask(
                    context,
                    applyJoinUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取融云用户token
         */
        fun getRongCloudToken(context: Context, callback: NetworkCallback) {
            val userId = SharedPrefs.getUserId(context)
            // This is the only method here that checks the stored user id before starting. When it
            // is null or empty, the method fails at once instead of sending a request.
            if (userId.isNullOrEmpty()) {
                val fail_error_msg = context.getString(R.string.common_option_fail)
                // Called synchronously on the caller's thread, before any thread starts. It
                // receives the URL that would have been used, the localized common_option_fail
                // text and defaultFailCode, -1000.
                callback.onNetworkFail(
                    "${domain}/push/getPushToken",
                    fail_error_msg,
                    defaultFailCode
                )
                return
            }
            val rongCloudTokenUrl = "${domain}/push/getPushToken"
            val paramsMap: HashMap<String, String> = HashMap<String, String>()
            // At this point userId is known to be non-empty, so toString() gives the id itself and
            // never the text null.
            paramsMap["userId"] = userId.toString()
            val t = Thread(
                RongCloudTokenRunnable(
                    context,
                    rongCloudTokenUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 上传图片&创建工单
         */
        fun uploadAndCreateOrder(
            context: Context,
            userId: String,
            name: String,
            fixReason: String,
            fixWhat: String,
            deviceId: String,
            orderType: String,
            orderSubType: String,
            selectList: ArrayList<LocalMedia>?,
            callback: NetworkCallback
        ) {
            Log.i("################", "uploadAndCreateOrder")
            val uploadAndCreateOrderUrl = "${domain}/order/uploadFixPicAndCreateOrder"

            // selectList may be null and is passed on unchanged. The task takes context, list,
            // userId, fixWhat, deviceId, name, orderType, orderSubType, url and callback in that
            // order, so reordering same-typed String arguments here would swap values without a
            // compile error.
            val t = Thread(
                UploadAndCreateOrderTask(
                    context,
                    selectList,
                    userId,
                    fixWhat,
                    deviceId,
                    name,
                    orderType,
                    orderSubType,
                    uploadAndCreateOrderUrl,
                    callback
                )
            )
            t.start()
        }

        /**
         * 微信授权-创建用户账号或登录
         */
        fun createWeiXinUserOrLogin(
            context: Context,
            mobile: String?,
            passWord: String?,
            verification: String?,
            uid: String?,
            head: String?,
            callback: NetworkCallback
        ) {
            Log.i("################", "createWeiXinUserOrLogin")
            val paramsMap = HashMap<String, String>()
            val loginWithVerficationUrl = "${domain}/user/regOrLogin"
            paramsMap["password"] = passWord ?: ""
            paramsMap["mobile"] = mobile ?: ""
            paramsMap["uid"] = uid ?: ""
            paramsMap["head"] = head ?: ""
            // Besides the caller's values, four keys are fixed text on every call: user_type1,
            // is_online, status and create_user_id.
            paramsMap["user_type1"] = "0"
            paramsMap["is_online"] = "0"
            paramsMap["status"] = "3"
            paramsMap["create_user_id"] = "1"
            paramsMap["verification"] = verification ?: ""
            val t = Thread(
                CreateWeiXinUserOrLoginTask(
                    context,
                    loginWithVerficationUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 用户管理用户列表
         */
        fun getSiteUserList(
            context: Context, siteId: String, callback: NetworkCallback
        ) {
            // Sends the caller's siteId with the stored user id, which falls back to empty.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val paramsMap = HashMap<String, String>()
            val userListUrl = "${domain}/siteuser/list"
            paramsMap["siteId"] = siteId
            paramsMap["userId"] = userId
            val t = Thread(
                SiteUserListTask(
                    context,
                    userListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 用户管理搜索用户
         */
        fun searchSiteUserList(
            context: Context, siteId: String, mobile: String, callback: NetworkCallback
        ) {
            // mobile is passed through as the search text. siteId comes from the caller and userId
            // from SharedPrefs.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val paramsMap = HashMap<String, String>()
            val searchUserListUrl = "${domain}/siteuser/searchUser"
            paramsMap["siteId"] = siteId
            paramsMap["mobile"] = mobile
            paramsMap["userId"] = userId          // 提交用户信息参数
            val t = Thread(
                SearchSiteUserListRunnable(
                    context,
                    searchUserListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 用户管理用户编辑
         */
        fun updateSiteUser(
            context: Context,
            siteId: String,
            siteName: String,
            siteNo: String,
            appId: String,
            purview: String,
            jurisdiction: String,
            videoJurisdiction: String,
            mobile: String,
            partitionListJson: String?,
            callback: NetworkCallback
        ) {
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val paramsMap = HashMap<String, String>()
            val updateUserUrl = "${domain}/siteuser/update"
            paramsMap["siteId"] = siteId
            paramsMap["siteName"] = siteName
            paramsMap["siteNo"] = siteNo
            paramsMap["appId"] = appId
            paramsMap["purview"] = purview
            paramsMap["jurisdiction"] = jurisdiction
            paramsMap["videoJurisdiction"] = videoJurisdiction
            paramsMap["mobile"] = mobile
            paramsMap["userId"] = userId        // 提交用户信息参数
            // partitionList is added only when the argument is neither null nor empty, so an empty
            // string leaves the key out altogether. If the map is later turned into a body by
            // getBodyParam, a JSON array string here is nested as an array, such as [{"id":1}],
            // rather than a quoted string.
            if (!partitionListJson.isNullOrEmpty())
                paramsMap["partitionList"] = partitionListJson
            val t = Thread(
                UpdateSiteUserRunnable(
                    context,
                    updateUserUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 用户管理用户添加
         */
        fun addSiteUser(
            context: Context,
            userName: String,
            siteId: String,
            siteName: String,
            siteNo: String,
            appId: String,
            purview: String,
            jurisdiction: String,
            videoJurisdiction: String,
            mobile: String,
            partitionListJson: String?,
            callback: NetworkCallback
        ) {
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val paramsMap = HashMap<String, String>()
            val addUserUrl = "${domain}/siteuser/add"

            paramsMap["userName"] = userName
            paramsMap["siteId"] = siteId
            paramsMap["siteName"] = siteName
            paramsMap["siteNo"] = siteNo
            paramsMap["appId"] = appId
            paramsMap["purview"] = purview
            paramsMap["jurisdiction"] = jurisdiction
            paramsMap["videoJurisdiction"] = videoJurisdiction
            paramsMap["mobile"] = mobile
            paramsMap["userId"] = userId        // 提交用户信息参数
            // Same rule as in updateSiteUser: the key is present only for a non-empty
            // partitionListJson.
            if (!partitionListJson.isNullOrEmpty())
                paramsMap["partitionList"] = partitionListJson
            val t = Thread(
                AddSiteUserTask(
                    context,
                    addUserUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 用户管理用户删除
         */
        fun deleteSiteUser(
            context: Context, siteId: String, appId: String, callback: NetworkCallback
        ) {
            // The user being removed is identified by siteId and appId. The stored userId is sent
            // alongside them.
            val userId: String = SharedPrefs.getUserId(context) ?: ""
            val paramsMap = HashMap<String, String>()
            val deleteUserUrl = "${domain}/siteuser/delete"
            paramsMap["siteId"] = siteId
            paramsMap["appId"] = appId
            paramsMap["userId"] = userId          // 提交用户信息参数
            val t = Thread(
                DeleteSiteUserTask(
                    context,
                    deleteUserUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取紧急联系人
         */
        fun getSiteContactList(
            context: Context,
            siteNo: String,
            callback: NetworkCallback
        ) {
            val paramsMap = HashMap<String, String>()
            // Only siteNo is sent. No user id is read for the contact list.
            paramsMap["siteNo"] = siteNo

            val getSiteContactListUrl = "${domain}/sitecontact/list"
            val t = Thread(
                SiteContactListTask(
                    context,
                    getSiteContactListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 获取紧急联系人编辑
         */
        fun getSiteContactEditList(
            context: Context,
            siteNo: String,
            callback: NetworkCallback
        ) {
            val paramsMap = HashMap<String, String>()
            paramsMap["siteNo"] = siteNo

            // Same single siteNo parameter as getSiteContactList, sent to the editlist path
            // instead.
            val getSiteContactEditListUrl = "${domain}/sitecontact/editlist"
            val t = Thread(
                SiteContactEditListTask(
                    context,
                    getSiteContactEditListUrl,
                    paramsMap,
                    callback
                )
            )
            t.start()
        }

        /**
         * 更新紧急联系人
         */
        fun updateSiteContact(
            context: Context,
            siteNo: String,
            list: List<HashMap<String, String>>,
            callback: NetworkCallback
        ) {
            // The list is wrapped with siteNo in SiteContactListBean and turned into JSON text by
            // Gson here, on the caller's thread. Each HashMap in the list becomes a JSON object,
            // so nested structure survives that a flat String map could not carry.
            val bean = SiteContactListBean(siteNo, list)
            val listStr = Gson().toJson(bean)

            val updateSiteContactUrl = "${domain}/sitecontact/updatelist"
            // The task receives ready JSON text rather than a map, the same form postJsonStr takes
            // as its jsonStr argument.
            val t = Thread(
                UpdateSiteContactRunnable(
                    context,
                    updateSiteContactUrl,
                    listStr,
                    callback
                )
            )
            t.start()
        }
    }
}
