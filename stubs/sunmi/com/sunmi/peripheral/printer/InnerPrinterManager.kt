// Stand-in for the Sunmi printer service binder (com.sunmi.peripheral.printer.InnerPrinterManager),
// a device feature. It binds only when a test says the device has the printer
// (deviceHasPrinter = true): then onConnected gets a RecordingPrinterService at once and
// bindService returns true; otherwise it returns false and never connects.
package com.sunmi.peripheral.printer

import android.content.Context

class InnerPrinterManager private constructor() {

    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        if (!deviceHasPrinter) return false
        val s = RecordingPrinterService()
        service = s
        callback.onConnected(s)
        return true
    }

    companion object {
        private val instance = InnerPrinterManager()

        /** Set by a test to say this device has the built-in printer. */
        @JvmStatic
        var deviceHasPrinter = false

        /** The service handed out by the last successful bindService, for a test to read. */
        @JvmStatic
        var service: RecordingPrinterService? = null

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instance
    }
}
