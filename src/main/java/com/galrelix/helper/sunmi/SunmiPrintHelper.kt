package com.galrelix.helper.sunmi

import android.content.Context
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

/**
 * The built-in printer of Sunmi devices. App binds it at start; until it is bound (and on any
 * other device) every print call throws, and the callers fall back to a Bluetooth printer.
 */
class SunmiPrintHelper private constructor() {

    private var bound: SunmiPrinterService? = null

    val service: SunmiPrinterService
        get() = bound ?: throw IllegalStateException("Sunmi printer service is not bound")

    private val callback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            bound = service
        }

        override fun onDisconnected() {
            bound = null
        }
    }

    fun initSunmiPrinterService(context: Context) {
        try {
            InnerPrinterManager.getInstance().bindService(context, callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Bold and underline go as ESC E / ESC - before the text; align 0 left, 1 centre, 2 right. */
    fun printText(content: String, size: Float, isBold: Boolean, isUnderLine: Boolean, typeface: String, align: Int) {
        val s = service
        s.setAlignment(align, null)
        s.sendRAWData(byteArrayOf(0x1B, 0x45, if (isBold) 1 else 0), null)
        s.sendRAWData(byteArrayOf(0x1B, 0x2D, if (isUnderLine) 1 else 0), null)
        s.printTextWithFont(content, typeface, size, null)
    }

    fun printTable(txts: Array<out String?>, width: IntArray, align: IntArray) {
        service.printColumnsString(arrayOf<String?>(*txts), width, align, null)
    }

    fun printQr(data: String, modulesize: Int, errorlevel: Int) {
        service.printQRCode(data, modulesize, errorlevel, null)
    }

    fun sendRawData(data: ByteArray) {
        service.sendRAWData(data, null)
    }

    fun feedPaper() {
        service.lineWrap(3, null)
    }

    companion object {
        private val instance = SunmiPrintHelper()

        @JvmStatic
        fun getInstance(): SunmiPrintHelper = instance
    }
}
