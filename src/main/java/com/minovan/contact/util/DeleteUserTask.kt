/*
 * Sends a GET to url whose single parameter, keyed id, is the value given at construction, through
 * OkHttpClientUtil when run.
 */
package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import java.util.HashMap

internal class DeleteUserTask(private val id: String, private val context: Context, private val url: String, private val callback: NetworkCallback) : Runnable{
    override fun run() {
        try {
            // A new map is made on each run, inside the try so errors reach the callback.
            val parameter = HashMap<String, String>()
            parameter["id"] = id
            OkHttpClientUtil.get(context, url, parameter, callback)
        }catch (e: Exception){
            // Reports code -1000 with the exception message, or the common fail string if it has
            // none.
            callback.onNetworkFail(url, e.message?: context.resources.getString(R.string.common_option_fail), -1000)
            e.printStackTrace()
        }
    }

}
