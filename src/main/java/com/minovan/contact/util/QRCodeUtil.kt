/*
 * Encodes the content with ZXing into a bit matrix of width by height and paints each module black
 * or white into an ARGB_8888 bitmap. Any exception becomes null, and its text goes into errMsg,
 * which is never cleared by a later success.
 */
package com.minovan.contact.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Draws a QR code; on failure createQRImage gives null and errMsg tells why.
 */
class QRCodeUtil {
    var errMsg: String? = null

    fun createQRImage(content: String, width: Int, height: Int): Bitmap? {
        return try {
            val hints = mapOf(EncodeHintType.CHARACTER_SET to "utf-8", EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            // Index it maps to column it % width and row it / width; with a width of 200, index
            // 450 is (50, 2).
            val pixels = IntArray(width * height) { if (matrix.get(it % width, it / width)) Color.BLACK else Color.WHITE }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            errMsg = e.message ?: e.toString()
            null
        }
    }
}
