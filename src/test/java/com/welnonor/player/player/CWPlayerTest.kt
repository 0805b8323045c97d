/*
 * Runs CWPlayer against a local CameraServer and checks what reaches the decoder and the audio
 * track. Frames handed to the decoder are collected in frames, and CameraServer.frameOf turns each
 * entry into a frame number and a key-frame flag. Player callbacks land as text lines in
 * events.log. The tests cover live play with sound, error codes, local recording and its playback,
 * cloud records fetched with Range requests, talk upload and JPEG capture.
 */
package com.welnonor.player.player

import android.os.Environment
import camera.CameraServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowValidSurfaceView::class])
class CWPlayerTest {
    private val camera = CameraServer.start(0)
    private val events = Events()
    private lateinit var frames: MutableList<ByteArray>

    @Before
    fun setUp() {
        frames = decodedFrames()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun tearDown() = camera.stop()

    private fun frameNumbers() = frames.map { CameraServer.frameOf(it)!! }
    private fun errors() = events.log.filter { it.startsWith("error") }

    @Test
    fun liveStreamPlaysVideoAndSoundAndStops() {
        val pcm = CopyOnWriteArrayList<ByteArray>()
        val sound = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> pcm += data }
        ShadowAudioTrack.addAudioDataListener(sound)
        try {
            val p = player(camera.url(), events)
            p.play("1")
            p.openListen()
            waitUntil("video and sound") { frames.size >= 12 && pcm.size >= 5 }
            // Frame k is a key frame when k % 8 == 1, so frames 1, 9 and 17 are key frames: one in
            // every 8 frames.
            assertTrue(events.log[0], events.log[0].matches(Regex("prepared true 0 \\d{13}")))
            // the decoder gets each frame whole, in order, from the first key frame
            assertEquals((1..12).map { it to (it % 8 == 1) }, frameNumbers().take(12))
            // each 40 ms of A-law reaches the track as 16-bit PCM, within A-law's step of the camera's tone
            for (chunk in pcm) {
                assertEquals(640, chunk.size)
                for (i in 0 until 320) {
                    // Samples are little-endian. The low byte is masked to 0..255 and the high
                    // byte keeps its sign, so the bytes 0x18, 0xFC give 24 | -1024 = -1000.
                    val sample = (chunk[2 * i].toInt() and 0xff) or (chunk[2 * i + 1].toInt() shl 8)
                    val tone = CameraServer.TONE[i % 16]
                    // The allowed gap grows with loudness. It is 16 for quiet samples and a
                    // sixteenth of the tone above 256, so a tone of 1000 may differ by 62.
                    assertTrue("$sample ~ $tone", abs(sample - tone) <= maxOf(16, abs(tone) / 16))
                }
            }
            p.stop()
            // Waiting until the camera counts no live connections confirms that stop closed the
            // stream before release runs.
            waitUntil("the stream to close") { camera.liveConnections.get() == 0 }
            p.release()
            assertEquals(listOf<String>(), errors())
        } finally {
            ShadowAudioTrack.removeAudioDataListener(sound)
        }
    }

    @Test
    fun failuresComeThroughOnErrorWithTheirNumbers() {
        player(camera.url(), events, window = false).play("1")
        player(null, events).play("1")
        player(camera.url(), events).play("")
        player(camera.url(), events, token = null).play("1")
        player(camera.url(), events).startRecord()
        player(camera.url(), events).capture("shot", null)
        // These six calls are not awaited, so each error must be reported during its own call. The
        // codes are expected in the order of the calls.
        assertEquals(listOf(10910, 10911, 10912, 10913, 10914, 10946).map { "error $it" }, errors())
        events.log.clear()
        // a stream the camera doesn't have, then a camera that goes away while streaming
        player(camera.url(), events).play("9")
        waitUntil("10930") { errors().isNotEmpty() }
        player(camera.url(), events).play("1")
        waitUntil("the stream") { camera.liveConnections.get() == 1 }
        camera.stop()
        waitUntil("10931") { errors().size == 2 }
        assertEquals(listOf("error 10930", "error 10931"), errors())
    }

    @Test
    fun recordingWritesACmsFileThatPlaysBackAndSeeks() {
        val live = player(camera.url(), events)
        live.setTid("T1")
        live.play("1")
        waitUntil("the header") { events.log.isNotEmpty() }
        live.startRecord()
        // The wait ends once the player reports recording and at least 1500 ms lie between its
        // record start and end times.
        waitUntil("1.5 s recorded") { live.recording && live.recordEndTime - live.recordStartTime >= 1500 }
        live.stop()
        waitUntil("the stream to close") { camera.liveConnections.get() == 0 }
        live.stopRecord()
        live.release()
        // The record lands in a folder named by setTid, and single asserts that exactly one file
        // was written there.
        val record = File(Environment.getExternalStorageDirectory(), "com.minovan.contact/record/T1").listFiles()!!.single()
        assertTrue(record.name, record.name.matches(Regex("\\d{13}\\.cms")))

        val back = Events()
        val p = player(null, back)
        frames.clear()
        p.playRecord(record.path)
        waitUntil("the end of the record") { back.log.contains("complete") }
        assertTrue(back.log[0], back.log[0].matches(Regex("prepared true [12] \\d{13}")))
        assertTrue(back.log.containsAll(listOf("index", "buffer 1", "progress 1")))
        // recording began at a key frame; the index holds each recorded key frame at its time
        val played = frameNumbers()
        assertTrue(played[0].second)
        // Index keys are milliseconds at 40 ms per frame, so key frame 9 is keyed "360".
        assertEquals(played.filter { it.second }.map { "${40 * it.first}" }, p.indexList.map { it.key })

        frames.clear()
        p.seekTo(1)
        waitUntil("the end again") { back.count("complete") == 2 }
        // playback resumes at the key frame nearest to one second in (960 ms: key frames come every 320 ms)
        assertEquals(played[0].first + 24 to true, frameNumbers()[0])
        assertEquals(listOf<String>(), back.log.filter { it.startsWith("error") })
    }

    @Test
    fun cloudRecordPlaysWithItsIndexAndSeeks() {
        val p = player(camera.url(), events)
        p.setTid("T1")
        p.playFile("rec1")
        waitUntil("the index and the end") { events.log.containsAll(listOf("index", "complete")) }
        assertEquals("prepared true 3 1700000000000", events.log[0])
        assertTrue(events.log.containsAll(listOf("buffer 1", "buffer 2", "progress 1", "progress 2")))
        // the index part was fetched by a Range request, exactly its bytes
        val file = camera.file("rec1")
        // ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset into the file.
        val shift = String(file, Charsets.ISO_8859_1).indexOf("--${CameraServer.BOUNDARY}\r\nt:0\r\nf:index")
        // Byte ranges include their end, so end is the last byte before the closing boundary line.
        val end = file.size - "\r\n--${CameraServer.BOUNDARY}--".length - 1
        assertEquals(listOf("bytes=$shift-$end"), camera.ranges)
        assertEquals(camera.index("rec1").map { "${it[0]},${it[1]}" }, p.indexList.map { "${it.key},${it.value}" })
        assertEquals((1..75).toList(), frameNumbers().map { it.first })

        frames.clear()
        p.seekTo(2)
        waitUntil("the end again") { events.count("complete") == 2 }
        // the first frame is at 40 ms: 2 s in, the nearest key frame is frame 49 at 1960 ms
        assertEquals("bytes=${camera.index("rec1")[6][1]}-", camera.ranges[1])
        assertEquals(49 to true, frameNumbers()[0])
        assertEquals(listOf<String>(), errors())
    }

    @Test
    fun talkPostsTheMicrophoneAsALawFrames() {
        // the microphone gives 60 ms blocks of 0, 1000, -1000, 32767: A-law D5, FA, 7A, AA
        val mic = intArrayOf(0, 1000, -1000, 32767)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(60)
                for (i in 0 until size / 2) {
                    data[offset + 2 * i] = mic[i % 4].toByte()
                    data[offset + 2 * i + 1] = (mic[i % 4] shr 8).toByte()
                }
                return size
            }
        })
        val p = player(camera.url(), events)
        p.play("1")
        p.openTalk()
        waitUntil("three frames") { camera.talkFrames("1").size >= 3 }
        p.closeTalk()
        waitUntil("talk closed") { events.log.contains("talk false") && camera.talkEnded.contains("1") }
        p.stop()
        assertTrue(events.log.indexOf("talk true") in 0 until events.log.indexOf("talk false"))
        val body = String(camera.posted("1"), Charsets.ISO_8859_1)
        val head = body.substringBefore("\r\n\r\n").split("\r\n")
        // The upload header lists the format, the boundary and the A-law track in this order, then
        // a 13-digit timestamp.
        assertEquals(listOf("format:cms", "boundary:XHFs29zHSUTjXw", "track:id=1,codec=alaw,rate=8000"), head.take(3))
        assertTrue(head[3].matches(Regex("ts:\\d{13}")))
        val frameHead = Regex("\r\n--XHFs29zHSUTjXw\r\nt:1\r\nf:a\r\nts:\\d+\r\nl:480\r\n\r\n")
        // Every "\r\n--" in the body must open a full audio frame header of length 480. At 8000
        // samples a second, that is 60 ms, one microphone block.
        assertEquals(Regex("\r\n--").findAll(body).count(), frameHead.findAll(body).count())
        // The four mic values repeat sample by sample, so each 480-byte frame is the four A-law
        // bytes repeated 120 times.
        val alaw = ByteArray(480) { byteArrayOf(0xD5.toByte(), 0xFA.toByte(), 0x7A, 0xAA.toByte())[it % 4] }
        camera.talkFrames("1").forEach { assertArrayEquals(alaw, it) }
        assertEquals(listOf<String>(), errors())

        // talk stopped before its stream opens ends its upload and closes
        events.log.clear()
        // Opening and closing talk right after play must still end the upload, so the camera must
        // count a second ended talk on stream 1.
        p.play("1")
        p.openTalk()
        p.closeTalk()
        waitUntil("talk closed again") { events.log.contains("talk false") && camera.talkEnded.count { it == "1" } == 2 }
        p.stop()
    }

    @Test
    fun captureWritesTheJpegOfAPictureStream() {
        val p = player(camera.url(), events)
        p.enableCapture()
        p.play("2")
        waitUntil("the header") { events.log.isNotEmpty() }
        assertTrue(events.log[0], events.log[0].startsWith("prepared false 0 "))
        val shot = File(RuntimeEnvironment.getApplication().filesDir, "20240101_T1_ch1").path
        val result = CompletableFuture<String>()
        p.capture(shot) { ok, name, code -> result.complete("$ok $name $code") }
        assertEquals("true $shot.jpeg 0", result.get(10, TimeUnit.SECONDS))
        val jpeg = File("$shot.jpeg").readBytes()
        // The picture stream may be at any of four images when the capture happens, so the file
        // needs to match only one of them.
        assertTrue((0..3).any { jpeg.contentEquals(CameraServer.jpeg(it)) })
        p.stop()
        p.release()
    }
}
