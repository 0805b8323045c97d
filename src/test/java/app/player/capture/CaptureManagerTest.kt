/*
 * Checks that CaptureManager.convertToYuv copies only the crop rectangle of a strided YUV_420_888
 * image. Format 2 gives interleaved NV21 order and format 1 planar I420 order.
 */
package app.player.capture

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class CaptureManagerTest {
    /**
     * A minimal Image.Plane that hands out fixed strides and a wrapped byte array.
     */
    private class Plane(private val rowStride: Int, private val pixelStride: Int, private val bytes: ByteArray) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    /** An 8x4 YUV_420_888 frame cropped to (2,2)-(6,4): rows padded to 10 bytes, chroma every second byte. */
    private class Frame : Image() {
        init {
            mIsImageValid = true
            // The crop keeps columns 2 to 5 of rows 2 and 3. That is a 4x2 luma block and, at half
            // resolution, one chroma row of two samples.
            cropRect = Rect(2, 2, 6, 4)
        }

        /**
         * The chroma sample at row r, column c holds base + 10r + c. The odd padding bytes hold -1
         * and must never reach the output.
         */
        private fun chroma(base: Int) = Plane(10, 2, ByteArray(20) { if (it % 2 == 0) (base + 10 * (it / 10) + it % 10 / 2).toByte() else -1 })
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 8
        override fun getHeight() = 4
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Image.Plane> = arrayOf(Plane(10, 1, ByteArray(40) { (10 * (it / 10) + it % 10).toByte() }), chroma(100), chroma(200))
        override fun close() {}
    }

    @Test
    fun croppedPlanesBecomeNv21OrI420() {
        // Luma bytes hold 10 times the row plus the column, so the crop reads 22 to 25 and 32 to
        // 35.
        val luma = byteArrayOf(22, 23, 24, 25, 32, 33, 34, 35)
        // chroma row 1, columns 1 and 2: U 111, 112 and V 211, 212
        assertArrayEquals(luma + byteArrayOf(211.toByte(), 111, 212.toByte(), 112), CaptureManager.getInstance().convertToYuv(Frame(), 2))
        assertArrayEquals(luma + byteArrayOf(111, 112, 211.toByte(), 212.toByte()), CaptureManager.getInstance().convertToYuv(Frame(), 1))
    }
}
