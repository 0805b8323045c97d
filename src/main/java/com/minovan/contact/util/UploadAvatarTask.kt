/*
 * Uploads one avatar file with the user's id as a multipart POST and reports the result to a
 * NetworkCallback, using the same token header, enqueue step and JSON code handling as the order
 * upload. The file is sent under the part name "file" with its own file name, and the id is sent
 * under "id". On success, the server's msg is also handed over when the callback implements
 * NetworkCallbackWithMsg. Other callbacks receive only the data object.
 */
package com.minovan.contact.util

import android.content.Context
import android.util.Log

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
 * Runnable that performs one avatar upload per instance.
 */
internal class UploadAvatarTask(
        private val context: Context,
        private val file: File,
        private val userId: String,
        private val url: String,
        private val callback: NetworkCallback
): Runnable {

    override fun run() {
        try {
            val token = SharedPrefs.getToken(context)
            val httpClient = OkHttpClientUtil.httpClient()
            var request: Request? = null
            val builder: RequestBody
            val multipartBodyBuilder = MultipartBody.Builder()
            multipartBodyBuilder.setType(MultipartBody.FORM)
            // The part is built from a new File on file.path, so it reads the same path as the
            // given file.
            multipartBodyBuilder.addFormDataPart("file", file.name, RequestBody.create("multipart/form-data".toMediaTypeOrNull(), File(file.path)))
            multipartBodyBuilder.addFormDataPart("id", userId)
            builder = multipartBodyBuilder.build()

            token?.let {
                request = Request.Builder()
                        .url(url)
                        .addHeader("accessToken", token)
                        .post(builder)
                        .build()
            }
            request?.let {
                httpClient.newCall(it)?.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.d("POST", "url: $url onFailure: $e")
                        // Unlike the order upload, a message-less transport error falls back to
                        // the localized common_option_fail text.
                        callback.onNetworkFail(url, e.localizedMessage ?: context.getString(R.string.common_option_fail), -1000)
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        val responseBodyStr = response.body?.string() ?: ""
                        Log.d("POST", "url: $url OnResponse: $responseBodyStr")
                        try {
                            val responseBody = JSONObject(responseBodyStr)
                            if (responseBody.has("code") && responseBody.optInt("code") == 0) {
                                // Read before data so it can be passed to callbacks that accept a
                                // message; an absent msg gives "".
                                val msg = responseBody.optString("msg")
                                val data = if (responseBody.has("data") && !responseBody.isNull("data")) {
                                    responseBody.optJSONObject("data")!!
                                } else {
                                    // Used when data is missing or JSON null, so the callback then
                                    // gets a wrapper holding an empty data object.
                                    JSONObject("{\"data\":{}}")
                                }
                                // A runtime type check selects the three-argument success call.
                                // Otherwise the two-argument overload is used.
                                if (callback is NetworkCallbackWithMsg) {
                                    callback.onNetworkSuccess(url, msg, data)
                                } else {
                                    callback.onNetworkSuccess(url, data)
                                }
                            } else {
                                // codes -1 to -4 are passed on to the callback as they are
                                if (responseBody.optInt("code") == -1 || responseBody.optInt("code") == -2 || responseBody.optInt("code") == -3 || responseBody.optInt("code") == -4) {
                                    callback.onNetworkFail(url, responseBody.optString("msg") ?: context.getString(R.string.common_option_fail), responseBody.optInt("code"))
                                } else {
                                    // Example: {"msg":"x"} has no code, so optInt yields 0, which
                                    // is not in -1 to -4, and "x" is reported with -1000.
                                    callback.onNetworkFail(url, responseBody.optString("msg")?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.common_option_fail), -1000)
                                }
                            }
                        } catch (e: Exception) {
                            // Covers unparsable bodies and exceptions thrown from either success
                            // call.
                            callback.onNetworkFail(url, context.getString(R.string.common_option_fail), -1000)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            // Reports failures that happen while reading the token or building the multipart body.
            callback.onNetworkFail(url, e.message ?: context.resources.getString(R.string.common_option_fail), -1000)
            e.printStackTrace()
        }
    }
}
