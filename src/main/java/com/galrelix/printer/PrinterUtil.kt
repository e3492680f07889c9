package com.galrelix.printer

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.widget.Toast

/**
 * The shared Bluetooth printer chosen in DeviceListActivity, and the ESC/POS commands the
 * print layouts send.
 */
object PrinterUtil {

    /** FS ( C, function 48: characters are sent as UTF-8. */
    val FONT_UTF8 = byteArrayOf(0x1C, 0x28, 0x43, 0x02, 0x00, 0x30, 0x02)

    /** ESC t 0: code page PC437 (English). */
    val ENG = byteArrayOf(0x1B, 0x74, 0x00)

    /** ESC t 50: code page WPC1256 (Arabic). */
    val AR = byteArrayOf(0x1B, 0x74, 0x32)

    /** Set with printer once a device has been picked. */
    var initialized = false

    // The JVM getter is renamed so it does not clash with getPrinter() below.
    @get:JvmName("printerDevice")
    @set:JvmName("printerDevice")
    lateinit var printer: BluetoothPrinter

    fun isSupportingBluetoth(): Boolean {
        return BluetoothAdapter.getDefaultAdapter() != null
    }

    fun isBluetoothEnabled(): Boolean {
        return BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
    }

    /** The chosen printer while its socket is connected, else null. */
    fun getPrinter(): BluetoothPrinter? {
        return if (initialized && this::printer.isInitialized && printer.isConnected) printer else null
    }

    fun showToast(context: Context?, msg: String) {
        context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }
}
