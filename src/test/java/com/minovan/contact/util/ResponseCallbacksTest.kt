/*
 * Feeds hand-made HTTP 200 replies to GetResponseCallback, PostCallback and PostJsonStrCallback
 * and records what each one passes on to its NetworkCallback. judge runs all three on the same
 * body and then drops duplicate outcomes. An expected list with one element therefore also proves
 * that the three callbacks agree.
 */
package com.minovan.contact.util

import com.minovan.contact.R
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the three response callbacks judge a reply's envelope. */
@RunWith(RobolectricTestRunner::class)
class ResponseCallbacksTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Keeps only the last outcome as text, so each callback is compared as one string.
     */
    private class Seen : NetworkCallbackWithMsg {
        var result = ""
        override fun onNetworkSuccess(url: String, data: JSONObject) { result = "ok $data" }
        override fun onNetworkSuccess(url: String, msg: String, data: JSONObject) { result = "ok $msg $data" }
        override fun onNetworkFail(url: String, msg: String, code: Int) { result = "fail $code $msg" }
    }

    private fun judge(body: String, withMsg: Boolean): List<String> {
        val request = Request.Builder().url("http://127.0.0.1/app/api/x").build()
        // This is a lambda so that every callback gets a new Response, because an OkHttp response
        // body can be read only once.
        val response = { Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body.toResponseBody()).build() }
        val results = ArrayList<String>()
        for (make in listOf<(NetworkCallback) -> Callback>({ GetResponseCallback("u", it, app) }, { PostCallback("u", app, it) }, { PostJsonStrCallback("u", app, it) })) {
            val seen = Seen()
            // Kotlin delegation makes this object implement only NetworkCallback, which hides the
            // msg overload that Seen offers while still writing into Seen's result.
            val plain = object : NetworkCallback by seen {}
            // onResponse is called directly; the Call exists only to fit the signature and is
            // never executed.
            make(if (withMsg) seen else plain).onResponse(OkHttpClient().newCall(request), response())
            results.add(seen.result)
        }
        return results.distinct()
    }

    @Test fun envelopeRules() {
        val failed = "fail -1000 " + app.getString(R.string.common_option_fail)
        assertEquals(listOf("ok {\"a\":1}"), judge("""{"code":0,"msg":"done","data":{"a":1}}""", false))
        assertEquals(listOf("ok done {\"a\":1}"), judge("""{"code":0,"msg":"done","data":{"a":1}}""", true))
        // A body with no code still counts as success. With data missing or null, the callback
        // receives an object holding an empty data object.
        assertEquals(listOf("ok {\"data\":{}}"), judge("""{"msg":"no code, no data"}""", false))
        assertEquals(listOf("ok {\"data\":{}}"), judge("""{"code":0,"data":null}""", false))
        // A data value that is not an object and a body that is not JSON both end with code -1000
        // and the common failure text.
        assertEquals(listOf(failed), judge("""{"code":0,"data":[1]}""", false))
        assertEquals(listOf("fail 500 busy"), judge("""{"code":500,"msg":"busy"}""", false))
        // A non-zero code is passed on with the server's msg, or with an empty msg when the body
        // has none.
        assertEquals(listOf("fail 7 "), judge("""{"code":7}""", false))
        assertEquals(listOf(failed), judge("<html>", false))
    }
}
