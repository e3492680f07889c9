// Stand-in for com.dantsu.escposprinter.EscPosPrinter (ESCPOS-ThermalPrinter), written from this
// app's callers: formatted text to ESC/POS bytes, then feed and cut, over the connection.
// Per line: a leading [L]/[C]/[R] sends ESC a 0/1/2 (no tag keeps the printer's alignment);
// <b>..</b> sends ESC E 1/0; <font size='big'>..</font> sends GS ! 0x11/0x00;
// <img>HEX</img> sends GS v 0 0 followed by the hex bytes (see PrinterTextParserImg).
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import java.io.ByteArrayOutputStream

class EscPosPrinter(
    private val connection: BluetoothConnection,
    val printerDpi: Int,
    val printerWidthMM: Float,
    val printerNbrCharactersPerLine: Int
) {
    /** Printable width in dots. */
    val printerWidthPx: Int = (printerWidthMM / 25.4f * printerDpi).toInt()

    fun printFormattedTextAndCut(text: String, mmFeedPaper: Int): EscPosPrinter {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(ESC, '@'.code.toByte()))
        for (line in text.split("\n")) {
            writeLine(out, line)
            out.write(LF.toInt())
        }
        var dots = (mmFeedPaper / 25.4f * printerDpi).toInt()
        while (dots > 0) {
            val n = minOf(dots, 255)
            out.write(byteArrayOf(ESC, 'J'.code.toByte(), n.toByte()))
            dots -= n
        }
        out.write(byteArrayOf(GS, 'V'.code.toByte(), 1))
        connection.write(out.toByteArray())
        return this
    }

    /**
     * Only a leading [L], [C] or [R] is read, and later ones print as text.
     * printerNbrCharactersPerLine is never used, whereas the library lays a line out in columns,
     * one per alignment tag, across that width.
     */
    private fun writeLine(out: ByteArrayOutputStream, line: String) {
        var rest = line
        ALIGN[rest.take(3)]?.let {
            out.write(byteArrayOf(ESC, 'a'.code.toByte(), it))
            rest = rest.substring(3)
        }
        var pos = 0
        for (m in TAG.findAll(rest)) {
            writeText(out, rest.substring(pos, m.range.first))
            pos = m.range.last + 1
            val tag = m.value
            when {
                tag.startsWith("<img>") -> {
                    out.write(byteArrayOf(GS, 'v'.code.toByte(), '0'.code.toByte(), 0))
                    out.write(hexToBytes(m.groupValues[1]))
                }
                tag == "<b>" -> out.write(byteArrayOf(ESC, 'E'.code.toByte(), 1))
                tag == "</b>" -> out.write(byteArrayOf(ESC, 'E'.code.toByte(), 0))
                tag == "</font>" -> out.write(byteArrayOf(GS, '!'.code.toByte(), 0))
                else -> out.write(byteArrayOf(GS, '!'.code.toByte(), (if (m.groupValues[2] == "big") 0x11 else 0).toByte()))
            }
        }
        writeText(out, rest.substring(pos))
    }

    private fun writeText(out: ByteArrayOutputStream, s: String) {
        if (s.isNotEmpty()) out.write(s.toByteArray(Charsets.ISO_8859_1))
    }

    private fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    companion object {
        private const val ESC: Byte = 0x1B
        private const val GS: Byte = 0x1D
        private const val LF: Byte = 0x0A
        private val ALIGN = mapOf("[L]" to 0.toByte(), "[C]" to 1.toByte(), "[R]" to 2.toByte())
        /**
         * Other library tags such as <u>, <barcode> and <qrcode> are not matched here and print as
         * plain text.
         */
        private val TAG = Regex("<img>([0-9A-Fa-f]*)</img>|</?b>|<font size=['\"](\\w+)['\"]>|</font>")
    }
}
