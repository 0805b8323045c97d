/*
 * Stand-in for the site's camera, a device that can't be had here: a plain HTTP server on loopback
 * that serves the CMS stream format the player reads, built from frames it makes itself (H.264-shaped
 * NAL units with the frame number in the slice, A-law audio of a 500 Hz tone, JPEG pictures).
 *   GET  /stream/1  live H.264 (track 2) + A-law (track 3), 25 frames a second in real time
 *   GET  /stream/2  live JPEG pictures (track 4)
 *   POST /stream/<id>  talk upload: the body is kept, see posted(), talkFrames() and talkEnded
 *   GET  /cms/record/download?file=rec1&tid=<tid>  a 3-second record with duration, index-shift,
 *        index-size and its index part; Range requests get the range with status 200 (the player
 *        takes only 200); the Range values asked for are kept in ranges
 * The streams and record files of the things data (things-data.json, the alarm-cloud stand-in's) are
 * this camera's too: a stream id whose track is jpg is served as /stream/2, any other as /stream/1, and
 * each record file as rec1. Other ids and files answer 404.
 */
package camera

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.sin

class CameraServer private constructor(private val http: HttpServer) {
    /** Live streams being sent now. */
    val liveConnections = AtomicInteger()
    val ranges = CopyOnWriteArrayList<String>()
    /** Ids of the talk uploads whose body has ended. */
    val talkEnded = CopyOnWriteArrayList<String>()
    private val posts = ConcurrentHashMap<String, ByteArrayOutputStream>()
    private val files = record(3).let { rec -> (listOf("rec1") + RECORD_FILES).associateWith { rec } }

    fun port() = http.address.port
    fun url() = "http://127.0.0.1:${port()}"
    fun stop() = http.stop(0)

    /** The bytes posted so far to /stream/<id>. */
    fun posted(id: String): ByteArray = posts[id]?.let { synchronized(it) { it.toByteArray() } } ?: ByteArray(0)

    /** The payloads of the whole frames posted to /stream/<id>, each taken by its l: length. */
    fun talkFrames(id: String): List<ByteArray> {
        val b = posted(id)
        return Regex("l:(\\d+)\r\n\r\n").findAll(String(b, Charsets.ISO_8859_1)).mapNotNull {
            val from = it.range.last + 1
            val to = from + it.groupValues[1].toInt()
            if (to <= b.size) b.copyOfRange(from, to) else null
        }.toList()
    }

    /** The record's index: relative ts, byte offset of the part, for each key frame. */
    fun index(file: String): List<LongArray> = files.getValue(file).second

    fun file(file: String): ByteArray = files.getValue(file).first

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/stream/") && ex.requestMethod == "POST" -> {
                    val id = path.substring(8)
                    val sink = posts.getOrPut(id) { ByteArrayOutputStream() }
                    val buf = ByteArray(4096)
                    val input = ex.requestBody
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        synchronized(sink) { sink.write(buf, 0, n) }
                    }
                    talkEnded += id
                    ex.sendResponseHeaders(200, -1)
                }
                path.startsWith("/stream/") && STREAMS.containsKey(path.substring(8)) -> live(ex, STREAMS.getValue(path.substring(8)))
                path == "/cms/record/download" -> download(ex)
                else -> ex.sendResponseHeaders(404, -1)
            }
        } catch (e: IOException) {
            // the client went away
        } finally {
            ex.close()
        }
    }

    private fun live(ex: HttpExchange, id: String) {
        ex.sendResponseHeaders(200, 0)
        liveConnections.incrementAndGet()
        try {
            val base = System.currentTimeMillis()
            val out = ex.responseBody
            out.write(header(base, TRACKS.getValue(id), ""))
            val start = System.nanoTime()
            var k = 1
            while (true) {
                out.write(if (id == "1") videoStep(base, k) else part(4, base + 40L * k, "j", jpeg(k % 4)))
                out.flush()
                val wait = start / 1_000_000 + 40L * k - System.nanoTime() / 1_000_000
                if (wait > 0) Thread.sleep(wait)
                k++
            }
        } finally {
            liveConnections.decrementAndGet()
        }
    }

    private fun download(ex: HttpExchange) {
        val name = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("file=") }?.substring(5)
        val body = files[name]?.first ?: return ex.sendResponseHeaders(404, -1)
        val range = ex.requestHeaders.getFirst("Range")
        var from = 0
        var to = body.size - 1
        if (range != null) {
            ranges += range
            val (a, b) = range.removePrefix("bytes=").split('-')
            from = a.toInt()
            if (b.isNotEmpty()) to = minOf(to, b.toInt())
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
        }
        ex.sendResponseHeaders(200, (to - from + 1).toLong())
        ex.responseBody.write(body, from, to - from + 1)
    }

    companion object {
        const val BOUNDARY = "CamB0undary7"
        private val TRACKS = mapOf(
            "1" to "id=2,codec=h264,rate=25,width=320,height=240;id=3,codec=alaw,rate=8000",
            "2" to "id=4,codec=jpg,rate=25,width=64,height=48")

        private val THINGS = JsonParser.parseReader(InputStreamReader(CameraServer::class.java.getResourceAsStream("/things-data.json")!!)).asJsonObject
        private val STREAMS = TRACKS.keys.associateWith { it } + THINGS.getAsJsonObject("things").entrySet().flatMap { (_, thing) ->
            thing.asJsonObject.getAsJsonObject("sessions")?.entrySet().orEmpty().flatMap { (_, session) ->
                session.asJsonObject.getAsJsonObject("runtime")?.getAsJsonObject("streams")?.entrySet().orEmpty() }
        }.associate { (_, stream) -> stream.asJsonObject["streamid"].asString to if ("codec=jpg" in stream.toString()) "2" else "1" }
        private val RECORD_FILES = THINGS.getAsJsonObject("records").entrySet().flatMap { (_, list) -> list.asJsonArray.map { it.asJsonObject["file"].asString } }

        /** The tone's samples, one 16-sample period (500 Hz at 8000 Hz). */
        val TONE = IntArray(16) { (8000 * sin(2 * Math.PI * it / 16)).toInt() }
        private val ALAW_FRAME = ByteArray(320) { alaw(TONE[it % 16]).toByte() }
        private val JPEGS = Array(4) { makeJpeg(it) }

        fun start(port: Int): CameraServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "camera").apply { isDaemon = true } }
            val server = CameraServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        /** The frame number written into a video frame's slice, and whether it is a key frame. */
        fun frameOf(frame: ByteArray): Pair<Int, Boolean>? =
            Regex("\u0000\u0000\u0000\u0001([\u0065\u0041])F(\\d+);").findAll(String(frame, Charsets.ISO_8859_1))
                .lastOrNull()?.let { it.groupValues[2].toInt() to (it.groupValues[1] == "\u0065") }

        fun jpeg(n: Int) = JPEGS[n]

        /** G.711 A-law of a 16-bit sample: sign, 3-bit segment (the bit length above 5), 4-bit mantissa. */
        private fun alaw(sample: Int): Int {
            var m = sample shr 3
            var sign = 0x80
            if (m < 0) {
                m = -m - 1
                sign = 0
            }
            val seg = maxOf(0, 27 - Integer.numberOfLeadingZeros(m))
            return (sign or (seg shl 4) or ((m shr maxOf(seg, 1)) and 15)) xor 0x55
        }

        private fun header(base: Long, tracks: String, extra: String) =
            "format:cms\r\nboundary:$BOUNDARY\r\nts:$base\r\ntrack:$tracks\r\n$extra\r\n".toByteArray()

        private fun part(track: Int, ts: Long, tag: String, data: ByteArray) =
            "--$BOUNDARY\r\nt:$track\r\nts:$ts\r\nf:$tag\r\nl:${data.size}\r\n\r\n".toByteArray() + data + "\r\n".toByteArray()

        /** A NAL unit: start code, header byte, "F<k>;", then filler without CR, so no "\r\n--" can occur. */
        private fun nal(type: Int, k: Int, size: Int) = byteArrayOf(0, 0, 0, 1, type.toByte()) + "F$k;".toByteArray() +
            ByteArray(size) { ((it * 31 + k * 7) % 251).let { b -> if (b == 13) 14 else b }.toByte() }

        private fun isKey(k: Int) = (k - 1) % 8 == 0

        private fun video(k: Int) =
            if (isKey(k)) nal(0x67, k, 8) + nal(0x68, k, 4) + nal(0x65, k, 1200) else nal(0x41, k, 300)

        /** Frame k of stream 1: the video frame, then 40 ms of audio, both at base + 40 k. */
        private fun videoStep(base: Long, k: Int) =
            part(2, base + 40L * k, if (isKey(k)) "i" else "p", video(k)) + part(3, base + 40L * k, "a", ALAW_FRAME)

        private fun makeJpeg(n: Int): ByteArray = generateSequence(n) { it + 4 }.map { c ->
            val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color(60 * c % 256, 255 - 50 * c % 256, 90); fillRect(0, 0, 64, 48); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        }.first { !String(it, Charsets.ISO_8859_1).contains("\r\n--") }

        /** A record of stream 1 laid out as the player's recorder writes it: fixed-width header, parts, index part. */
        private fun record(seconds: Int): Pair<ByteArray, List<LongArray>> {
            val base = 1_700_000_000_000L
            fun head(shift: Long, size: Long) = header(base, TRACKS.getValue("1"),
                "duration:%020d\r\nindex-shift:%020d\r\nindex-size:%020d\r\n".format(seconds * 1000L, shift, size))
            val headLength = head(0, 0).size
            val parts = ByteArrayOutputStream()
            val index = ArrayList<LongArray>()
            val lines = StringBuilder("--$BOUNDARY\r\nt:0\r\nf:index\r\n\r\n")
            for (k in 1..seconds * 25) {
                if (isKey(k)) {
                    index += longArrayOf(40L * k, (headLength + parts.size()).toLong())
                    lines.append("i:${40L * k},${headLength + parts.size()},${video(k).size}\r\n")
                }
                parts.write(videoStep(base, k))
            }
            val shift = (headLength + parts.size()).toLong()
            val file = head(shift, lines.length.toLong()) + parts.toByteArray() + lines.toString().toByteArray() +
                "\r\n--$BOUNDARY--".toByteArray()
            return file to index
        }
    }
}
