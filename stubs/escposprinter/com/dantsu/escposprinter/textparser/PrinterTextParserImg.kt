// Stand-in for com.dantsu.escposprinter.textparser.PrinterTextParserImg (ESCPOS-ThermalPrinter),
// written from this app's callers: a bitmap as the hex text that goes inside <img>..</img>.
// The hex is the GS v 0 operand: xL xH yL yH (bytes per row, rows) then the 1-bit rows, black = 1;
// EscPosPrinter puts "GS v 0 0" in front of it.
package com.dantsu.escposprinter.textparser

import android.graphics.Bitmap
import android.graphics.Color
import com.dantsu.escposprinter.EscPosPrinter

object PrinterTextParserImg {
    @JvmStatic
    fun bitmapToHexadecimalString(printer: EscPosPrinter, bitmap: Bitmap): String {
        var bmp = bitmap
        val maxWidth = printer.printerWidthPx
        if (bmp.width > maxWidth) {
            val h = (bmp.height.toLong() * maxWidth / bmp.width).toInt().coerceAtLeast(1)
            bmp = Bitmap.createScaledBitmap(bmp, maxWidth, h, true)
        }
        val w = bmp.width
        val h = bmp.height
        val rowBytes = (w + 7) / 8
        val data = ByteArray(4 + rowBytes * h)
        data[0] = (rowBytes and 0xFF).toByte()
        data[1] = (rowBytes shr 8 and 0xFF).toByte()
        data[2] = (h and 0xFF).toByte()
        data[3] = (h shr 8 and 0xFF).toByte()
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val p = pixels[y * w + x]
                val lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                if (Color.alpha(p) > 127 && lum < 128) {
                    val i = 4 + y * rowBytes + x / 8
                    data[i] = (data[i].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        val sb = StringBuilder(data.size * 2)
        for (b in data) sb.append(String.format("%02X", b.toInt() and 0xFF))
        return sb.toString()
    }
}
