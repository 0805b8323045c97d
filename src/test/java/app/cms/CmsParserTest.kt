/*
 * Tests the CMS parser through a CWPlayer. The header sets the player's tracks, base timestamp and
 * reported duration. Body parts become queued packets however the input is chunked, and a missing
 * boundary raises an error. A requested recording writes frames from the first key frame on.
 */
package app.cms

import com.welnonor.player.player.CWPlayer
import com.welnonor.player.player.Events
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class CmsParserTest {
    private val events = Events()
    private val player = CWPlayer().apply { setOnPlayListener(events); initState() }
    /**
     * The parser writes into this player, so results are read from its fields and queue and from
     * the Events log.
     */
    private val parser = player.parser as CmsParser

    /**
     * Builds one body part: boundary, track, timestamp, frame tag and payload length, then the
     * payload and a closing CR LF.
     */
    private fun part(track: Int, ts: Long, tag: String, data: String) = "--B7\r\nt:$track\r\nts:$ts\r\nf:$tag\r\nl:${data.length}\r\n\r\n$data\r\n"
    private val head = "format:cms\r\nboundary:B7\r\nts:1000\r\ntrack:id=3,codec=alaw,rate=8000；id:2,codec:h264,rate:25,width:320,height:240\r\n"

    private fun packets() = player.queue.map { "${it.type} ${it.timestamp} ${it.name} ${String(it.data)} ${it.flags}" }

    @Test
    fun headerGivesTracksAndDuration() {
        parser.parse((head + "duration:4500\r\nindex-shift:0000000000000000077\r\nindex-size:12\r\n\r\n").toByteArray())
        val h = player.cmsHeader
        assertEquals(listOf("cms", "1000", "4500", "77", "12"), listOf(h.format, "${h.baseTimestamp}", "${h.duration}", "${h.indexShift}", "${h.indexSize}"))
        assertEquals(listOf(3, 2, -1), listOf(player.audioChannel, player.videoChannel, player.pictureChannel))
        // Duration 4500 is reported as 4 seconds, with the video flag and base timestamp 1000; the
        // index-shift loses its leading zeros and becomes 77.
        assertEquals(listOf("prepared true 4 1000"), events.log)
        // without a duration the player's own one (seconds) is reported
        val other = CWPlayer().apply { setOnPlayListener(events); initState(); duration = 7 }
        (other.parser as CmsParser).parse((head + "\r\n").toByteArray())
        assertEquals("prepared true 7 1000", events.log[1])
    }

    @Test
    fun framesEndOnlyAtCrLfDashDashWhereverTheChunksBreak() {
        // The first payload holds CR LF -, CR CR LF - and LF --. None of these is CR LF --, so
        // none of them ends the payload.
        val body = head + "\r\n" + part(2, 1040, "i", "a\r\n-b\r\r\n-\n--c") + part(3, 1040, "a", "") + part(2, 500, "p", "x") + "--B7--"
        parser.parse(body.toByteArray())
        val whole = packets()
        // offsets (flags) are where each payload ends in the stream's bytes
        val bytes = String(body.toByteArray(), Charsets.ISO_8859_1)
        val end = bytes.indexOf("-\n--c") + 5
        // 1040 becomes 40, relative to the base, while 500 lies below the base and is kept as is.
        assertEquals(listOf("2 40 i a\r\n-b\r\r\n-\n--c $end", "3 40 a  ${end + 2 + part(3, 1040, "a", "").length - 2}",
            "2 500 p x ${bytes.indexOf("x\r\n--B7--") + 1}"), whole)
        assertTrue(player.streamEnded)
        // the same bytes one at a time give the same frames
        val second = CWPlayer().apply { initState() }
        body.toByteArray().forEach { (second.parser as CmsParser).parse(byteArrayOf(it)) }
        assertEquals(whole, second.queue.map { "${it.type} ${it.timestamp} ${it.name} ${String(it.data)} ${it.flags}" })
    }

    @Test
    fun aMissingBoundaryIsAnError() {
        parser.parse("format:cms\r\n\r\n--x".toByteArray())
        // Without a boundary the header is still reported, with no video and zeros, before error
        // 10921.
        assertEquals(listOf("prepared false 0 0", "error 10921"), events.log)
    }

    @Test
    fun recordingStartsAtAKeyFrameAndIndexesKeyFrames() {
        val file = File.createTempFile("record", ".cms")
        player.recordFile = RandomAccessFile(file, "rw")
        player.recordIndexCached = StringBuilder()
        player.recordRequested = true
        // p1 comes before any key frame, so it is not recorded.
        parser.parse((head + "\r\n" + part(2, 1040, "p", "p1") + part(2, 1080, "i", "i2") + part(3, 1080, "a", "a2") +
            part(2, 1120, "p", "p3") + "--B7--").toByteArray())
        assertTrue(player.recording)
        assertEquals(listOf(80L, 120L), listOf(player.recordStartTime, player.recordEndTime))
        // Only the key frame is indexed: timestamp 80, file offset 0, length 2.
        assertEquals("i:80,0,2\r\n", player.recordIndexCached.toString())
        player.recordFile.close()
        // The record file uses its own boundary and puts ts before t in each part header.
        val parts = listOf("80 2 i i2", "80 3 a a2", "120 2 p p3").map { it.split(' ') }
            .joinToString("") { (ts, t, f, d) -> "--XHFs29zHSUTjXw\r\nts:$ts\r\nt:$t\r\nf:$f\r\nl:2\r\n\r\n$d\r\n" }
        assertEquals(parts, file.readText())
        assertFalse(events.log.any { it.startsWith("error") })
    }
}
