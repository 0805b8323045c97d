/*
 * Rig for CWPlayer tests. It provides a SurfaceView shadow whose holder returns a real Surface, a
 * listener that logs callbacks as lines, and a polling wait. It also has a decoder hook that
 * records H.264 input and a factory for configured players. The logs and frame lists are
 * copy-on-write, so player callbacks can append while the test thread reads them.
 */
package com.welnonor.player.player

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurfaceView
import java.util.concurrent.CopyOnWriteArrayList

/** A SurfaceView whose holder has a valid Surface, as on a device (Robolectric's holder has none). */
@Implements(SurfaceView::class)
class ShadowValidSurfaceView : ShadowSurfaceView() {
    /**
     * One holder per shadow, but every holder returns the same Surface.
     */
    private val validHolder = object : FakeSurfaceHolder() {
        override fun getSurface(): Surface = validSurface
    }

    companion object {
        /**
         * Built on first use from a SurfaceTexture with texture name 0, then shared by all
         * shadows.
         */
        private val validSurface: Surface by lazy { Surface(SurfaceTexture(0)) }
    }

    @Implementation
    public override fun getHolder(): SurfaceHolder = validHolder
}

/** Keeps the player's callbacks as short lines, e.g. "prepared true 0 1700000000000". */
class Events : OnPlayListener {
    /**
     * Appended to by the callbacks and read by tests; count tallies exact matches.
     */
    val log = CopyOnWriteArrayList<String>()
    override fun onPrepared(isVideo: Boolean, duration: Int, timestamp: Long) { log += "prepared $isVideo $duration $timestamp" }
    override fun onBufferUpdate(position: Int) { log += "buffer $position" }
    override fun onProgress(position: Int) { log += "progress $position" }
    override fun onCacheComplete() { log += "index" }
    override fun onTalkOpen(isOpen: Boolean) { log += "talk $isOpen" }
    override fun onComplete() { log += "complete" }
    override fun onError(errorCode: Int) { log += "error $errorCode" }
    fun count(line: String) = log.count { it == line }
}

/**
 * Polls done every 20 ms and throws an AssertionError naming what once timeoutMs has passed, 20 s
 * by default. If done is already true, it returns at once.
 */
fun waitUntil(what: String, timeoutMs: Long = 20000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Makes Robolectric's H.264 decoder keep each frame it is fed (and give it back as its output). */
fun decodedFrames(): MutableList<ByteArray> {
    val frames = CopyOnWriteArrayList<ByteArray>()
    // Registers a video/avc decoder with 65536-byte input and output buffers. Each input is copied
    // whole, recorded, and written unchanged to the output.
    ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output ->
        val frame = ByteArray(input.remaining()).also { input.get(it) }
        frames += frame
        output.put(frame)
    })
    return frames
}

/**
 * Built through newInstance, with a FrameLayout play window unless window is false. Server, token
 * (session-1 by default) and listener are then set in that order, and server or token may be null.
 */
fun player(server: String?, events: OnPlayListener, token: String? = "session-1", window: Boolean = true) =
    (CWPlayer.newInstance() as CWPlayer).apply {
        if (window) setPlayWindow(FrameLayout(RuntimeEnvironment.getApplication()))
        setServer(server)
        setToken(token)
        setOnPlayListener(events)
    }
