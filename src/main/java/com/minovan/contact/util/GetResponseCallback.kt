package com.minovan.contact.util

import android.content.Context
import android.util.Log
import com.minovan.contact.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Turns an OkHttp reply into one NetworkCallback call; transport and parse failures both use code
 * -1000.
 */
class GetResponseCallback(
    private val url: String,
    private val callback: NetworkCallback,
    private val context: Context
): Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.d("GET", "url: " + url + " onFailure: " + e)
        callback.onNetworkFail(url, e.localizedMessage?:"", -1000)
    }

    override fun onResponse(call: Call, response: Response) {
        // A missing body becomes an empty string, which fails JSON parsing and lands in the catch
        // below.
        val result = response.body?.string()?: ""
        // the body may carry tokens, so only its size is logged
        Log.d("GET", "url: " + url + " OnResponse: " + result.length + " chars")
        try {
            val outerJsonObject = JSONObject(result)
            // A missing code reads as 0, so a reply without "code" counts as success.
            val code = outerJsonObject.optInt("code")
            if (code == 0){
                val msg = outerJsonObject.optString("msg")
                if (outerJsonObject.has("data") && !outerJsonObject.isNull("data")){
                    // Throws if "data" is present but not an object, such as an array; the
                    // catch then reports failure.
                    val jsonObject = outerJsonObject.optJSONObject("data")!!
                    if (callback is NetworkCallbackWithMsg){
                        callback.onNetworkSuccess(url, msg, jsonObject)
                    }else{
                        callback.onNetworkSuccess(url, jsonObject)
                    }

                }else{
                    // With no "data", or a null one, callers get a placeholder object whose only
                    // key is "data".
                    val jsonObject = JSONObject("{\"data\":{}}")
                    if (callback is NetworkCallbackWithMsg){
                        callback.onNetworkSuccess(url, msg, jsonObject)
                    }else{
                        callback.onNetworkSuccess(url, jsonObject)
                    }
                }
            }else{
                // 401: the login token is no longer valid
                if (code == 401){
                    // No onNetworkFail is sent here, so the caller gets no reply for this request.
                    OkHttpClientUtil.showTokenInvalid(context)
                }else{
                    // optString never returns null, so the fallback never applies; a missing msg
                    // yields an empty string.
                    val msg = outerJsonObject.optString("msg")?: context.getString(R.string.common_option_fail)
                    callback.onNetworkFail(url, msg, code)
                }


            }
        }catch (e: Exception){
            // Also catches exceptions thrown by the success callbacks above, which then get
            // reported as failure.
            callback.onNetworkFail(url, context.getString(R.string.common_option_fail), -1000)
        }
    }

}
