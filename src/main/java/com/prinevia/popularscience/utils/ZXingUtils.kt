/*
 * Encodes text as a UTF-8 QR code with a one-module margin and paints each matrix cell into a
 * width×height ARGB bitmap, black for set cells and white otherwise.
 */
package com.prinevia.popularscience.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

//二维码生成
object ZXingUtils {
    @JvmStatic
    fun createQRImage(text: String, width: Int, height: Int): Bitmap {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "utf-8", EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        // Row-major layout: pixel (x, y) sits at y*width + x, e.g. (3, 2) in a 100-wide image is
        // index 203.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
