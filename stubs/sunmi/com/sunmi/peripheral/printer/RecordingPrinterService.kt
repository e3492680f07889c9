// Part of the Sunmi printer service stand-in (com.sunmi.peripheral.printer): the "printer" keeps
// what it is told to print in `printed` (text as given, a newline per wrapped line, a row of
// columns as one line, "[QR data]" and "[RAW n bytes]" markers) and raw bytes in `raw`.
package com.sunmi.peripheral.printer

class RecordingPrinterService : SunmiPrinterService {
    val printed = StringBuilder()
    val raw = ArrayList<ByteArray>()
    var alignment = 0
        private set
    var fontSize = 0f
        private set

    override fun printText(text: String, cb: InnerResultCallback?) {
        printed.append(text)
    }

    override fun printTextWithFont(text: String, typeface: String?, size: Float, cb: InnerResultCallback?) {
        printed.append(text)
    }

    override fun setAlignment(align: Int, cb: InnerResultCallback?) {
        alignment = align
    }

    override fun printColumnsString(texts: Array<String?>, widths: IntArray, aligns: IntArray, cb: InnerResultCallback?) {
        printed.append(texts.joinToString(" ") { it ?: "" }).append('\n')
    }

    override fun printQRCode(data: String, moduleSize: Int, errorLevel: Int, cb: InnerResultCallback?) {
        printed.append("[QR ").append(data).append("]\n")
    }

    override fun sendRAWData(data: ByteArray, cb: InnerResultCallback?) {
        raw.add(data)
        printed.append("[RAW ").append(data.size).append(" bytes]")
    }

    override fun lineWrap(n: Int, cb: InnerResultCallback?) {
        repeat(n) { printed.append('\n') }
    }

    override fun setFontSize(size: Float, cb: InnerResultCallback?) {
        fontSize = size
    }

    override fun setFontName(typeface: String?, cb: InnerResultCallback?) {}

    override fun setPrinterStyle(key: Int, value: Int) {}
}
