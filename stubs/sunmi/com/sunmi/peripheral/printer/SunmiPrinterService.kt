// Stand-in for the Sunmi built-in printer service interface (com.sunmi.peripheral.printer), a
// device feature: only the members this app calls.
package com.sunmi.peripheral.printer

interface SunmiPrinterService {
    fun printText(text: String, cb: InnerResultCallback?)
    fun printTextWithFont(text: String, typeface: String?, size: Float, cb: InnerResultCallback?)
    fun setAlignment(align: Int, cb: InnerResultCallback?)
    fun printColumnsString(texts: Array<String?>, widths: IntArray, aligns: IntArray, cb: InnerResultCallback?)
    fun printQRCode(data: String, moduleSize: Int, errorLevel: Int, cb: InnerResultCallback?)
    fun sendRAWData(data: ByteArray, cb: InnerResultCallback?)
    fun lineWrap(n: Int, cb: InnerResultCallback?)
    fun setFontSize(size: Float, cb: InnerResultCallback?)
    fun setFontName(typeface: String?, cb: InnerResultCallback?)
    fun setPrinterStyle(key: Int, value: Int)
}
