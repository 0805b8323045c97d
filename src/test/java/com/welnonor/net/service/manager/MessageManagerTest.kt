/*
 * Exercises the message and things managers against the cloud's local data after a real login.
 * start logs in and creates AppService so the command interceptor is in place. It then registers
 * listeners that collect issued messages into issued and update or remove events into updates.
 * push sends one command through ThingsSDK, runs the main looper until idle and returns only that
 * command's messages. The tests cover panel commands, interceptor texts, incoming messages by type
 * and target, and things updates.
 */
package com.welnonor.net.service.manager

import com.minovan.contact.util.alarmcloud.AppService
import com.welnonor.net.R
import com.welnonor.net.service.agent.Cloud
import com.welnonor.net.service.agent.Cloud.PANEL
import com.welnonor.net.service.agent.Cloud.VIDEO
import com.welnonor.net.service.agent.ThingsAgent
import com.welnonor.net.service.entity.Message
import com.welnonor.net.service.entity.things.Things
import com.welnonor.net.service.interceptor.CmdInterceptor
import com.welnonor.net.service.listener.IssueMessageListener
import com.welnonor.net.service.listener.NetworkConnectListener
import com.welnonor.net.service.listener.ThingsUpdateListener
import com.welnonor.sdk.ThingsSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageManagerTest {
    /**
     * The Robolectric application, used only for getString.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the IssueMessageListener; push clears it before each command.
     */
    private val issued = mutableListOf<Message>()
    /**
     * Lines such as "update <tid>" or "remove <tid>", in the order the listener heard them.
     */
    private val updates = mutableListOf<String>()
    private lateinit var messages: MessageManager
    private lateinit var things: ThingsManager

    @Before
    fun start() {
        // Login must report succeed and then complete; anything else fails every test at setup.
        assertEquals(listOf("succeed", "complete"), Cloud.login())
        Robolectric.buildService(AppService::class.java).create() // sets CmdInterceptor and its listeners
        messages = ThingsAgent.getInstance().messageManager
        things = ThingsAgent.getInstance().thingsManager
        messages.setIssueMessageListener(IssueMessageListener { issued += it })
        things.setThingsUpdateListener(object : ThingsUpdateListener {
            override fun onUpdate(path: String) { updates += "update $path" }
            override fun onRemove(path: String) { updates += "remove $path" }
        })
    }

    /**
     * Command lines are comma separated: the target tid, an empty field, cmd, then the command and
     * its arguments, all pushed as an im message. Idling the main looper lets the command and any
     * reply arrive before the copy is returned.
     */
    private fun push(command: String): List<Message> {
        issued.clear()
        ThingsSDK.pushMessage(command, "im")
        Cloud.idle()
        return issued.toList()
    }

    /**
     * Maps each zone id of the thing to its stat, for example z1 to away.
     */
    private fun zones(tid: String) = things.getThings(tid).deviceZoneList.associate { it.id to it.stat }
    /**
     * A resource string with an optional suffix, built the way interceptor texts are, for example
     * the bypass text followed by z2.
     */
    private fun text(id: Int, tail: String = "") = app.getString(id) + tail

    @Test
    fun commandsChangeThePanelAndComeBackAsMessages() {
        // Arming away with code 1234 yields two messages, both with target 1 and addressed to
        // VIDEO. The first is the echoed request text with cmd away. The second is the reply "area
        // away" with code 8 and no cmd.
        val armed = push("$VIDEO,,cmd,away,1234,")
        assertEquals(listOf(text(R.string.service_request_away), "area away"), armed.map { it.content })
        assertEquals(listOf("away", null), armed.map { it.cmd })
        assertEquals(listOf(1, 1), armed.map { it.target })
        assertEquals(listOf(VIDEO, VIDEO), armed.map { it.to })
        assertEquals("8", armed[1].code)
        assertEquals(listOf("update $VIDEO"), updates)
        assertEquals(Things.DEVICE_STATUS_AWAY, things.getThings(VIDEO).deviceState)
        // z3 was already bypassed, and it stays bypassed when the area arms.
        assertEquals(mapOf("z1" to "away", "z2" to "away", "z3" to "bypass"), zones(VIDEO))

        assertEquals(text(R.string.service_request_bypass, "z2"), push("$VIDEO,,cmd,bypass,1234,z2")[0].content)
        assertEquals("bypass", zones(VIDEO)["z2"])
        assertEquals(text(R.string.service_request_unbypass, "z3"), push("$VIDEO,,cmd,unbypass,1234,z3")[0].content)
        assertEquals("away", zones(VIDEO)["z3"]) // back to the area's state

        assertEquals(text(R.string.service_request_open), push("$VIDEO,,cmd,open,1234,")[0].content)
        // Disarming opens z1 and z3 but leaves the bypassed z2 as it is.
        assertEquals(mapOf("z1" to "open", "z2" to "bypass", "z3" to "open"), zones(VIDEO))
        // The panel also answers with two messages, and its zone state then shows away.
        assertEquals(2, push("$PANEL,,cmd,away,1234,").size)
        assertEquals(Things.DEVICE_STATUS_AWAY, things.getThings(PANEL).deviceState)
        assertEquals(true, things.getThings(PANEL).zoneState.isAway)

        // as the output screen builds them; the output list is read again after each update
        val on = push("$VIDEO,,cmd,output-action,2,10")
        // output-action 2 with 10 turns output 2 on. The runtime outputs then show stat 1 for it
        // and stat 0 for output 1.
        assertEquals(listOf(text(R.string.interceptor_output, "2") + text(R.string.interceptor_output_open)), on.map { it.content })
        assertEquals("output-action", on[0].cmd)
        assertEquals("{\"1\":{\"stat\":0},\"2\":{\"stat\":1}}", ThingsSDK.getSyncVar(VIDEO, "sessions.1.runtime.outputs"))
        assertEquals(text(R.string.interceptor_output, "2") + text(R.string.interceptor_output_close),
            push("$VIDEO,,cmd,output-reset,2,")[0].content)
        // output-reset sets that output's stat back to 0, read here by its full path.
        assertEquals("0", ThingsSDK.getSyncVar(VIDEO, "sessions.1.runtime.outputs.2.stat"))

        // a wrong code changes nothing; the command itself is still echoed
        updates.clear()
        // With code 9999 only the echo comes back. The state stays open from the earlier open
        // command, and no update is reported.
        assertEquals(1, push("$VIDEO,,cmd,away,9999,").size)
        assertEquals(Things.DEVICE_STATUS_OPEN, things.getThings(VIDEO).deviceState)
        assertEquals(listOf<String>(), updates)
        // get status all echoes the refresh text and causes one update.
        assertEquals(listOf(text(R.string.device_zone_refresh)), push("$VIDEO,,cmd,get,status,all").map { it.content })
        assertEquals(listOf("update $VIDEO"), updates)
    }

    @Test
    fun interceptorTextsAndDroppedCommands() {
        val cmd = CmdInterceptor()
        // capture takes the channel from *.ch3, so the channel text with 3 follows the capture
        // text and its two spaces.
        assertEquals(text(R.string.service_capture, "  ") + text(R.string.service_channel, "3"), cmd.intercept(app, "capture", "capture,0,*.ch3,0,1"))
        assertEquals(text(R.string.service_request_bypass, "z2"), cmd.intercept(app, "bypass", "bypass,z2"))
        // With no output number after output-reset, the output text has no suffix.
        assertEquals(text(R.string.interceptor_output) + text(R.string.interceptor_output_close), cmd.intercept(app, "output-reset", "output-reset"))
        // get status for one zone has no text, so intercept returns null.
        assertNull(cmd.intercept(app, "get", "get,status,z1"))
        // a command the interceptor doesn't describe is dropped; without an interceptor it passes as it is
        assertEquals(0, push("$VIDEO,,cmd,restart,").size)
        // Without an interceptor, restart passes through with null content and target 0.
        messages.setInterceptor(null)
        val raw = push("$VIDEO,,cmd,restart,")
        assertEquals(listOf(null to 0), raw.map { it.content to it.target })
        // the capture comes back from the device as a picture message
        messages.setInterceptor(cmd)
        assertEquals(listOf(text(R.string.service_capture, "  ") + text(R.string.service_channel, "1"), null),
            push("$VIDEO,,cmd,capture,0,*.ch1,0,1").map { it.content })
    }

    @Test
    fun pushedMessagesByTypeAndTarget() {
        val status = mutableListOf<String>()
        messages.setNetworkConnectListener(object : NetworkConnectListener {
            override fun onConnect() { status += "on" }
            override fun onDisconnect() { status += "off" }
        })
        // Only "1" counts as connected; "0", empty, a long number and a non-number all count as
        // disconnected.
        listOf("1", "0", "", "99999999999", "x").forEach { messages.message("status", it) }
        assertEquals(listOf("on", "off", "off", "off", "off"), status)

        // The logged-in agent's own tid, used as sender or receiver below.
        val me = ThingsAgent.getInstance().arguments.tid
        issued.clear()
        // These three issue nothing: one for another tid, one with type 5, and one of type 8 with
        // no JSON part.
        messages.message("e", "7,t,PRIV-ALL-00-001,8,{}")
        messages.message("e", "8,t,$VIDEO,5,{}")
        messages.message("e", "9,t,$VIDEO,8")
        assertEquals(0, issued.size)
        // A type 8 event whose msg.dat is a string issues that text, keeping usr.eid and
        // linkage.tid.
        messages.message("e", "10,t,$VIDEO,8,{\"usr\":{\"eid\":\"e1\",\"cid\":\"1130\",\"uid\":\"u1\"},\"msg\":{\"dat\":\"burglary, zone 1\"},\"ext\":{\"linkage\":{\"tid\":\"$VIDEO\"}}}")
        // When dat holds a content list, only the first text item, a, becomes the content.
        messages.message("e", "11,t,$VIDEO,8,{\"usr\":{\"eid\":\"e2\"},\"msg\":{\"dat\":{\"content\":[{\"format\":\"text\",\"data\":\"a\"},{\"format\":\"text\",\"data\":\"b\"}]}}}")
        assertEquals(listOf("burglary, zone 1", "a"), issued.map { it.content })
        assertEquals(listOf("e1", "e2"), issued.map { it.eid })
        assertEquals(VIDEO, issued[0].linkage.tid)

        issued.clear()
        // The im fields are id, t, from, to, kind and body. The body may hold commas, so "hello,
        // there" stays whole, and a line with no body issues nothing. From VIDEO to the agent
        // gives target 2, from the agent to VIDEO gives 3, and a task to the centre gives 4 with
        // the case content.
        messages.message("im", "1,t,$VIDEO,$me,text,hello, there")
        messages.message("im", "2,t,$me,$VIDEO,text,hi")
        messages.message("im", "3,t,$me,C-CENTRE-001,task,{\"type\":\"repair\",\"case\":{\"content\":\"check zone 2\"}}")
        messages.message("im", "4,t,$me,$VIDEO,text")
        assertEquals(listOf("hello, there" to 2, "hi" to 3, "check zone 2" to 4), issued.map { it.content to it.target })
    }

    @Test
    fun thingsUpdateKeepsLocalValuesAndRemoveIsReported() {
        things.getThings(VIDEO).cmdPassword = "1234"
        things.onThingsUpdate(1, VIDEO)
        things.onThingsUpdate(1, "ACW-UNKNOWN")
        assertEquals("1234", things.getThings(VIDEO).cmdPassword)
        things.onFlowedUpdate(20, VIDEO)
        assertEquals(listOf("update $VIDEO", "remove $VIDEO"), updates)
        assertNull(things.getThings(VIDEO).tid)
        assertEquals(listOf(PANEL, "ACW-GEN-0003"), things.getThingsList("device").map { it.tid })
    }
}
