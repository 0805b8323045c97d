package com.minovan.contact.util.alarmcloud

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welnonor.net.service.agent.Cloud
import com.welnonor.net.service.agent.ThingsAgent
import com.welnonor.net.service.entity.output.Output
import com.welnonor.net.service.entity.things.Things
import com.welnonor.sdk.ThingsSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        AlarmManager.initInstance(app, Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(AppService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /**
     * The port defaults to 7700; one test passes 7701 so the login fails on the address.
     */
    private fun login(account: String, password: String, port: String = "7700") =
        Cloud.Heard().also { AlarmManager.getInstance().login(account, password, "127.0.0.1", port, it); Cloud.idle() }

    @Test
    fun loginGivesTheDevicesWithZonesAreasAndOutputs() {
        assertEquals(listOf("succeed", "complete"), login("demo", "demo-pass"))
        val args = ThingsAgent.getInstance().arguments
        assertEquals("U-DEMO-0001", args.tid)
        // Besides the tid, the session arguments must also be filled.
        assertTrue(AlarmManager.getInstance().argumentsSession.isNotEmpty())
        assertTrue(args.able.ableVideo && args.able.ableBypass)
        assertEquals("127.0.0.1:18090", args.outIP + ":" + args.outPort)
        assertEquals(18091, args.picturePort)
        assertEquals("Demo Alarm Centre", app.getSharedPreferences("welnonor_net", 0).getString("centerName", null))

        // the user and the centre are things too, but not devices
        val devices = AlarmManager.getInstance().deviceList
        // Three things come back, in this order; the video and panel ids are taken from Cloud.
        assertEquals(listOf(Cloud.VIDEO, Cloud.PANEL, "ACW-GEN-0003"), devices.map { it.tid })
        val (video, panel, gate) = devices
        // Zones are listed from z3 down to z1, each with its own stat, and area 1 in the video
        // session's runtime is open.
        assertEquals(listOf("z3" to "bypass", "z2" to "open", "z1" to "open"), video.deviceZoneList.map { it.id to it.stat })
        assertEquals("open", video.session.runtime.areas["1"]!!.stat)
        // dataTime splits into a date part and a time part.
        assertEquals(listOf("2022-02-15", "09:00:00"), video.dataTime.toList())
        assertEquals(Things.DEVICE_STATUS_OPEN, video.deviceState)
        assertEquals(listOf("Kitchen smoke", "Entry"), panel.deviceZoneList.map { it.name })
        assertEquals(Things.DEVICE_STATUS_OPEN, panel.deviceState)
        assertEquals(Things.DEVICE_STATUS_NK_OFF, gate.deviceState)
        // The outputs are read straight from the SDK's synced variable at
        // sessions.1.runtime.outputs, and Gson parses them into a map of Output by key.
        val outputs: Map<String, Output> = Gson().fromJson(ThingsSDK.getSyncVar(Cloud.VIDEO, "sessions.1.runtime.outputs"),
            object : TypeToken<Map<String, Output>>() {}.type)
        assertEquals(mapOf("1" to 0, "2" to 0), outputs.mapValues { it.value.stat })
    }

    @Test
    fun wrongAccountOrAddressFailsAndTokenLoginWorks() {
        // A wrong password reports failed 3 and leaves tid null, while the right account at port
        // 7701 reports failed 2.
        assertEquals(listOf("failed 3"), login("demo", "wrong"))
        assertEquals(null, ThingsAgent.getInstance().arguments.tid)
        assertEquals(listOf("failed 2"), login("demo", "demo-pass", "7701"))
        val heard = Cloud.Heard()
        AlarmManager.getInstance().loginWithToken("tok-demo-0001", "127.0.0.1", "7700", heard)
        Cloud.idle()
        assertEquals(listOf("succeed", "complete"), heard)
        assertEquals(3, AlarmManager.getInstance().deviceList.size)
        // The same Heard is reused, so only its last entry belongs to the refused token.
        AlarmManager.getInstance().loginWithToken("tok-other", "127.0.0.1", "7700", heard)
        Cloud.idle()
        assertEquals("failed 3", heard.last())
    }
}
