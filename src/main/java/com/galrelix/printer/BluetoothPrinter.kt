package com.galrelix.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.galrelix.helper.sunmi.ESCUtil
import java.io.IOException
import java.util.UUID

/**
 * An ESC/POS printer reached over an RFCOMM (SPP) socket to a paired device.
 */
class BluetoothPrinter(private val device: BluetoothDevice) {

    interface PrinterConnectListener {
        fun onConnected()
        fun onFailed()
    }

    private var socket: BluetoothSocket? = null

    val isConnected: Boolean
        get() = socket?.isConnected == true

    fun getDevice(): BluetoothDevice = device

    /**
     * Opens the socket on a background thread and reports on the main thread.
     */
    @SuppressLint("MissingPermission")
    fun connectPrinter(listener: PrinterConnectListener) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
                s.connect()
                socket = s
                main.post { listener.onConnected() }
            } catch (e: IOException) {
                finish()
                main.post { listener.onFailed() }
            }
        }.start()
    }

    fun finish() {
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        socket = null
    }

    /** Writes the bytes; -1 when there is no open socket or the write fails, else their count. */
    fun printByteData(data: ByteArray): Int {
        val out = socket?.outputStream ?: return -1
        return try {
            out.write(data)
            out.flush()
            data.size
        } catch (e: IOException) {
            -1
        }
    }

    fun printText(text: String) {
        printByteData(text.toByteArray(Charsets.UTF_8))
    }

    fun addNewLine() {
        printByteData(byteArrayOf(0x0A))
    }

    /** 100 centre, 101 right, 102 left (ESC a). */
    fun setAlign(align: Int) {
        val n = when (align) {
            ALIGN_CENTER -> 1
            ALIGN_RIGHT -> 2
            else -> 0
        }
        printByteData(byteArrayOf(0x1B, 0x61, n.toByte()))
    }

    /** ESC E */
    fun setBold(bold: Boolean) {
        printByteData(byteArrayOf(0x1B, 0x45, if (bold) 1 else 0))
    }

    /** GS ! : double height. */
    fun setMediumBold() {
        printByteData(byteArrayOf(0x1D, 0x21, 0x01))
    }

    /** GS ! : normal size. */
    fun setNormal() {
        printByteData(byteArrayOf(0x1D, 0x21, 0x00))
    }

    fun printImage(bitmap: Bitmap) {
        printByteData(ESCUtil.printBitmap(bitmap))
    }

    companion object {
        const val ALIGN_CENTER = 100
        const val ALIGN_RIGHT = 101
        const val ALIGN_LEFT = 102
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
