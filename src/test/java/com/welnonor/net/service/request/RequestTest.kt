/*
 * Sends Request subclasses against the cloud's local data and records each callback as a line in
 * seen. Callbacks fire only after Cloud.idle runs the main looper, so a single assertion checks
 * the whole sequence in arrival order.
 */
package com.welnonor.net.service.request

import com.minovan.contact.util.alarmcloud.DetRecordResult
import com.minovan.contact.util.alarmcloud.MessageResult
import com.welnonor.net.service.agent.Cloud
import com.welnonor.net.service.agent.Cloud.VIDEO
import com.welnonor.net.service.constant.Api
import com.welnonor.net.service.interceptor.CmdInterceptor
import com.welnonor.sdk.ThingsSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestTest {
    /**
     * Callback lines from every request in the test, shared by the inner class and the anonymous
     * requests.
     */
    private val seen = mutableListOf<String>()

    /**
     * Queries one channel's recordings between two days written as yyyyMMdd. On success the file
     * names are joined with a comma and a space. After success or failure, onFinish adds finish.
     */
    private inner class Records(address: String, ch: Int, from: String, to: String) :
        Request<DetRecordResult>(address, "/record/query-by-time-range?ch=$ch&from=$from&to=$to") {
        override fun onSuccess(r: DetRecordResult) { seen += r.result.joinToString { it.file } }
        override fun onFailure(code: Int, desc: String) { seen += "failed $code" }
        override fun onFinish() { seen += "finish" }
    }

    @Test
    fun deviceRecordsByChannelAndDaysAndTheFailures() {
        Cloud.login()
        // The first session's address, passed to Records as its host.
        val device = ThingsSDK.getSyncVar(VIDEO, "sessions.1.addr")
        Records(device, 1, "20220215", "20220215").send()
        Records(device, 1, "20220216", "20220217").send()
        Records(device, 2, "20220101", "20221231").send()
        // This address ends in failed 404 followed by finish.
        Records("127.0.0.1:1", 1, "20220215", "20220215").send()
        // The server info reply cannot be read as a list of strings, so onFailure gets 200. This
        // request does not override onFinish, so nothing follows it in seen.
        object : Request<List<String>>(Api.GET_SERVER_INFO) { // a reply that doesn't fit the type
            override fun onFailure(code: Int, desc: String) { seen += "failed $code" }
        }.send()
        Cloud.idle()
        assertEquals(listOf("ch1-20220215-093000, ch1-20220215-140000", "finish", "ch1-20220216-080000", "finish",
            "ch2-20220215-100000", "finish", "failed 404", "finish", "failed 200"), seen)
    }

    @Test
    fun historyCommandsReadAsText() {
        Cloud.login()
        ThingsSDK.pushMessage("$VIDEO,,cmd,output-action,1,10", "im")
        val app = RuntimeEnvironment.getApplication()
        object : Request<MessageResult>("/message/last?of=$VIDEO&limit=2") {
            override fun onSuccess(r: MessageResult) {
                r.result.forEach { it.transform(app, CmdInterceptor()); seen += "${it.from}>${it.to}: ${it.cmd} ${it.content}" }
            }
        }.send()
        Cloud.idle()
        assertEquals(listOf("$VIDEO>U-DEMO-0001: null door chime", "U-DEMO-0001>$VIDEO: output-action " +
            CmdInterceptor().intercept(app, "output-action", "output-action,1,10")), seen)
    }
}
