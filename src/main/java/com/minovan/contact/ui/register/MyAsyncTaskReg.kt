/*
 * Runs a create-or-login request through OkHttpClientUtil.createWeiXinUserOrLogin as an AsyncTask
 * and reports the outcome on the main thread. onPreExecute shows the spinner, and doInBackground
 * blocks on a latch until the network callback stores the outcome with SharedPrefs.setLoadingOver.
 * onPostExecute then reads that stored value back rather than the task result. Callers must set
 * context, progressBar, window, err and the over listener before execute, because the later steps
 * dereference them with !!.
 */
package com.minovan.contact.ui.register

import android.animation.ValueAnimator
import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs

import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MyAsyncTaskReg : AsyncTask<String, Int, String>() {

    var progressBar: ProgressBar? = null        // 转圈
    var window: Window? = null
    var err: TextView? = null
    var context: Context? = null
    interface OnOverListener {
        fun onOver()
    }

    /**
     * tel, pw, identify, uid and headImg are passed to the request, so they must be set before
     * execute.
     */
    var tel : String=""
    var pw : String=""
    var identify : String=""
    var nickName : String=""
    var uid : String =""
    var headImg : String =""


    private var onOverListener: OnOverListener? = null

    override fun onPreExecute() {
        super.onPreExecute()
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Runs off the main thread and waits for the reply, which it stores as the "loading over"
     * value: "1" on success, the server's message on failure.
     */
    override fun doInBackground(vararg params: String?): String? {
        // The string forms "null" and "NULL" are treated the same as an empty uid (no WeChat user).
        val done = CountDownLatch(1)
        OkHttpClientUtil.createWeiXinUserOrLogin(context!!,tel,pw,identify,if (uid == "null" || uid == "NULL") "" else uid,headImg,object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                SharedPrefs.setLoadingOver(context!!, msg); done.countDown()
            }
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                SharedPrefs.setLoadingOver(context!!, "1"); done.countDown()
            }
        })
        // This waits at most 70 seconds, and if no callback has fired by then, the task finishes
        // with whatever loading-over value is already stored.
        done.await(70, TimeUnit.SECONDS)
        return null
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)

    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        progressBar!!.visibility = View.GONE

        dimBackground(window!!, 0.5f, 1.0f)

        // Success stores "1", which is one character long, so only a longer failure message is
        // written to err.
        if(SharedPrefs.getLoadingOver(context!!)!=null&&SharedPrefs.getLoadingOver(context!!)!!.length>1) {
            err!!.text=SharedPrefs.getLoadingOver(context!!)
        }

        // onOver is called after the error text is set, whether the request succeeded or failed.
        onOverListener!!.onOver()
    }

    /**
     * Animates the window alpha between the two values over 500 ms, assigning window.attributes
     * again on each frame so the new alpha takes effect.
     */
    private fun dimBackground(window: Window, from: Float, to: Float) {
        val anim = ValueAnimator.ofFloat(from, to)
        anim.duration = 500
        anim.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            val params = window.attributes
            params.alpha = value
            window.attributes = params
        }
        anim.start()
    }


    fun setOnOverListener(onOverListener1: OnOverListener?) {
        onOverListener = onOverListener1
    }

}
