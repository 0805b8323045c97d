/*
 * Builds a multipart POST of selected media files plus six order form fields, sends it
 * asynchronously with OkHttp, and reports the outcome to the supplied NetworkCallback. run() reads
 * the stored token, assembles the body, and builds a request only when the token is non-null. The
 * request is then enqueued, so results arrive on OkHttp's callback thread rather than the
 * caller's. The response is parsed as JSON: code 0 yields the data object, codes -1 to -4 are
 * forwarded with their own value, and every other outcome, including transport and parse errors,
 * is reported with code -1000.
 */
package com.minovan.contact.util

import android.content.Context
import android.util.Log

import com.luck.picture.lib.entity.LocalMedia
import com.minovan.contact.R

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Runnable holding everything one upload needs; when selectList is null, only the text fields are
 * sent.
 */
internal class UploadAndCreateOrderTask(
    private val context: Context,
    private val selectList: ArrayList<LocalMedia>?,
    private val userId: String,
    private val fixWhat: String,
    private val deviceId: String,
    private val name: String,
    private val orderType: String,
    private val orderSubType: String,
    private val url: String,
    private val callback: NetworkCallback
) : Runnable {

    override fun run() {
        try {
            val token = SharedPrefs.getToken(context)
            val httpClient = OkHttpClientUtil.httpClient()
            var request: Request? = null
            val builder: RequestBody
            val multipartBodyBuilder = MultipartBody.Builder()
            multipartBodyBuilder.setType(MultipartBody.FORM)
            selectList?.let {
                for (localMedia: LocalMedia in selectList) {
                    // Each file part is named after its list position as text, so the third
                    // selected item is sent with the file name "2".
                    val index: String = selectList.indexOf(localMedia).toString()
                    multipartBodyBuilder.addFormDataPart(
                        "files", index, RequestBody.create(
                            "multipart/form-data".toMediaTypeOrNull(), File(localMedia.path)
                        )
                    )
                }
            }
            // Text fields are appended after all file parts, so they follow the files in the body.
            multipartBodyBuilder.addFormDataPart("userId", userId)
            multipartBodyBuilder.addFormDataPart("fixWhat", fixWhat)
            multipartBodyBuilder.addFormDataPart("deviceId", deviceId)
            multipartBodyBuilder.addFormDataPart("name", name)
            multipartBodyBuilder.addFormDataPart("orderType", orderType)
            multipartBodyBuilder.addFormDataPart("orderSubType", orderSubType)
            builder = multipartBodyBuilder.build()

            token?.let {
                request = Request.Builder()
                    .url(url)
                    .addHeader("accessToken", token)
                    .post(builder)
                    .build()
            }
            request?.let {
                // enqueue returns at once, so run() finishes before either callback method fires.
                httpClient.newCall(it)?.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.d("POST", "url: $url onFailure: $e")
                        // Transport failures use -1000 and fall back to a fixed text when the
                        // exception has no message.
                        callback.onNetworkFail(url, e.localizedMessage ?: "未知异常", -1000)
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // A missing body becomes "", which the JSONObject constructor rejects, so
                        // it ends in the catch below.
                        val responseBodyStr = response.body?.string() ?: ""
                        Log.d("POST", "url: $url OnResponse: $responseBodyStr")
                        try {
                            val responseBody = JSONObject(responseBodyStr)
                            // A body without "code" skips this branch. optInt then gives 0 in the
                            // else branch, which matches none of -1 to -4, so it is reported as
                            // -1000.
                            if (responseBody.has("code") && responseBody.optInt("code") == 0) {
                                val data = if (responseBody.has("data") && !responseBody.isNull("data")) {
                                    responseBody.optJSONObject("data")!!
                                } else {
                                    // When "data" is absent or null, the callback receives
                                    // {"data":{}} rather than an empty object.
                                    JSONObject("{\"data\":{}}")
                                }
                                callback.onNetworkSuccess(url, data)
                            } else {
                                // codes -1 to -4 are passed on to the callback as they are
                                if (responseBody.optInt("code") == -1 || responseBody.optInt("code") == -2 || responseBody.optInt("code") == -3 || responseBody.optInt("code") == -4) {
                                    // optString returns "" when msg is absent, so these codes can
                                    // reach the callback with an empty message.
                                    callback.onNetworkFail(url, responseBody.optString("msg") ?: context.getString(R.string.common_option_fail), responseBody.optInt("code"))
                                } else {
                                    // Example: {"code":5,"msg":""} reports the localized
                                    // common_option_fail text with -1000, because an empty msg is
                                    // replaced.
                                    callback.onNetworkFail(url, responseBody.optString("msg")?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.common_option_fail), -1000)
                                }
                            }
                        } catch (e: Exception) {
                            // Any JSON parse error, or an exception thrown by the callback itself,
                            // lands here and is reported as a generic failure.
                            callback.onNetworkFail(url, context.getString(R.string.common_option_fail), -1000)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            // Catches errors raised while reading the token or building the body, before any
            // request is enqueued.
            callback.onNetworkFail(url, e.message ?: context.resources.getString(R.string.common_option_fail), -1000)
            e.printStackTrace()
        }
    }
}
