/*
 * Checks how a Things entry is filled from the cloud's local data after Cloud.login, and what a
 * bare Things parsed by Gson gives when fields are missing.
 */
package com.welnonor.net.service.entity.things

import com.google.gson.Gson
import com.welnonor.net.service.agent.Cloud
import com.welnonor.net.service.agent.Cloud.VIDEO
import com.welnonor.net.service.agent.ThingsAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThingsTest {

    @Test
    fun channelsTakeTheirStreamsNarrowFirstAndPicturesLast() {
        // Logging in fills the things manager, so getThings(VIDEO) has its channels and its
        // session.
        Cloud.login()
        val video = ThingsAgent.getInstance().thingsManager.getThings(VIDEO)
        val channels = video.videoChannelList
        assertEquals(listOf("ch1", "ch2"), channels.map { it.name })
        // Channel 1's streams are ordered by mode, with 1 first, whatever their ids; that is why
        // s2, mode 1, leads.
        assertEquals(listOf("s2" to 1, "s1" to 2, "s3" to 3), channels[0].streamList.map { it.streamId to it.mode })
        assertEquals(listOf("s4" to 1), channels[1].streamList.map { it.streamId to it.mode })
        assertEquals(listOf(0, 1), video.channelList.sorted())
        assertEquals(listOf(1, 2), video.videoChannels)
        assertEquals("s1", video.getRealStreamByChannel(1))
        // A channel with no real stream gives an empty string, not null.
        assertEquals("", video.getRealStreamByChannel(3))
        assertEquals("t1", video.intercomStream.streamId)
        // An unknown name such as ch9 gives true, as ch1 does; only ch2 gives false.
        assertEquals(listOf(true, false, true), listOf("ch1", "ch2", "ch9").map { video.checkChannelOnline(it) })
        assertTrue(video.ableTalk() && video.ableListen() && video.isEthernet && video.interval())

        val meta = video.session.runtime.streams["s1"]!!.meta
        assertEquals("2" to "3", meta.videoTrackId to meta.audioTrackId)
        // Stream s3 has no video track id, so its meta leaves the field null.
        assertNull(video.session.runtime.streams["s3"]!!.meta.videoTrackId)
        assertEquals(1280, video.session.runtime.streams["s1"]!!.videoWidth)
    }

    @Test
    fun aThingWithoutPartIdStillGivesStateAndTimes() {
        // JSON with only tid and type, so there is no part id.
        val noPart = Gson().fromJson("{\"tid\":\"X-1\",\"type\":\"device\"}", Things::class.java)
        assertEquals(Things.DEVICE_STATUS_NK_OFF, noPart.deviceState)
        // With no part, dataTime holds two entries: an empty string and null.
        assertEquals(listOf("", null), noPart.dataTime.toList())
    }
}
