/*
 * Uploads a comment as one multipart form. Each LocalMedia file goes under "files", then userId,
 * orderId, remark and star follow as text fields, and the form is POSTed with the stored token in
 * an "accessToken" header. The call is enqueued on OkHttpClientUtil.httpClient() and its reply is
 * parsed here. Success needs "code" present and equal to 0, and hands the callback only the url
 * and the data object, never "msg". Every failure uses code -1000.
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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

internal class SubmitCommentRunnable(
    private val context: Context,
    private val files: ArrayList<LocalMedia>?,
    private val userId: String,
    private val orderId: String,
    private val remark: String,
    private val star: String,
    private val url: String,
    private val callback: NetworkCallback
) : Runnable {

    override fun run() {
        try {
            val token: String? = SharedPrefs.getToken(context)
            val client: OkHttpClient = OkHttpClientUtil.httpClient()
            var request: Request? = null
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            // A null or empty list sends the form with text fields only.
            files?.forEach() {
                // The part's filename is the file's position in the list as text, so the first
                // file is sent as "0" and the second as "1".
                val item = files.indexOf(it).toString()
                builder.addFormDataPart(
                    "files",
                    item,
                    RequestBody.create(
                        "multipart/form-data".toMediaTypeOrNull(),
                        File(it.path)
                    )
                )
            }

            builder.addFormDataPart("userId", userId)
            builder.addFormDataPart("orderId", orderId)
            builder.addFormDataPart("remark", remark)
            builder.addFormDataPart("star", star)


            val requestBody = builder.build()

            // Without a stored token no request is built, nothing is sent, and failure is
            // reported.
            if (token != null) {
                request = Request.Builder()
                    .url(url).addHeader("accessToken", token)
                    .post(requestBody)
                    .build()
            }

            // call is null exactly when request is, which means no token is stored.
            val call: Call? =
                if (request != null) client.newCall(request) else null
            if (call == null) {
                callback.onNetworkFail(
                    url, context.getString(R.string.common_option_fail), -1000
                )
                // Returning here keeps enqueue from running, so the callback hears of this failure
                // only once.
                return
            }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.d("POST", "url: $url onFailure: $e")
                    callback.onNetworkFail(
                        url, e.localizedMessage ?: "", -1000
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = response.body?.string() ?: ""
                    Log.d("POST", "url: $url OnResponse: $result")
                    try {
                        val json = JSONObject(result)
                        // Unlike PostJsonStrCallback, a missing "code" counts as failure and 401
                        // gets no special handling.
                        if (json.has("code") && json.optInt("code") == 0) {
                            if (json.has("data") && !json.isNull("data")) {
                                val jsonObj = json.optJSONObject("data")!!
                                callback.onNetworkSuccess(url, jsonObj)
                            } else {
                                // With no "data" key, or a null one, success is reported with a
                                // placeholder object wrapping an empty "data".
                                val jsonObj = JSONObject("{\"data\":{}}");
                                callback.onNetworkSuccess(url, jsonObj)
                            }
                        } else {
                            val msg = json.optString("msg") ?: ""
                            callback.onNetworkFail(
                                url,
                                msg.ifEmpty { context.getString(R.string.common_option_fail) },
                                -1000
                            )
                        }
                    } catch (ex: Exception) {
                        // Reached when the body is empty or is not a JSON object.
                        callback.onNetworkFail(
                            url,
                            context.getString(R.string.common_option_fail),
                            -1000
                        )
                    }
                }
            })
        } catch (exception: Exception) {
            // Covers exceptions thrown while building the form or the request, such as a malformed
            // url.
            callback.onNetworkFail(
                url,
                exception.message
                    ?: context.resources.getString(R.string.common_option_fail), -1000
            )
            exception.printStackTrace()
        }
    }
}
