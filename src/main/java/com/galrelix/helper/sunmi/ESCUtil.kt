package com.galrelix.helper.sunmi

import android.graphics.Bitmap
import android.graphics.Color

/**
 * ESC/POS commands built from app data.
 */
object ESCUtil {

    /**
     * GS v 0: the bitmap as a raster image, one bit per pixel (set = black), rows padded to whole
     * bytes. A pixel is black when it is mostly opaque and darker than mid grey.
     */
    fun printBitmap(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val bytesPerRow = (width + 7) / 8
        val data = ByteArray(8 + bytesPerRow * height)
        data[0] = 0x1D
        data[1] = 0x76
        data[2] = 0x30
        data[3] = 0x00
        data[4] = (bytesPerRow and 0xFF).toByte()
        data[5] = (bytesPerRow shr 8 and 0xFF).toByte()
        data[6] = (height and 0xFF).toByte()
        data[7] = (height shr 8 and 0xFF).toByte()
        for (y in 0 until height) {
            for (x in 0 until width) {
                val c = bitmap.getPixel(x, y)
                val grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                if (Color.alpha(c) > 127 && grey < 128) {
                    val i = 8 + y * bytesPerRow + x / 8
                    data[i] = (data[i].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return data
    }
}
