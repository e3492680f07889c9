// Stand-in for com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection (ESCPOS-ThermalPrinter),
// written from this app's callers: an RFCOMM (SPP) socket to the device, opened on first write.
package com.dantsu.escposprinter.connection.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

class BluetoothConnection(private val device: BluetoothDevice) {
    private var socket: BluetoothSocket? = null

    fun isConnected(): Boolean = socket != null

    /** Opens the socket if it is not open yet; throws IOException when the device cannot be reached. */
    fun connect(): BluetoothConnection {
        if (socket != null) return this
        val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            s.connect()
        } catch (e: IOException) {
            try { s.close() } catch (_: IOException) { }
            throw e
        }
        socket = s
        return this
    }

    fun write(bytes: ByteArray) {
        connect()
        val out = socket!!.outputStream
        out.write(bytes)
        out.flush()
    }

    fun disconnect() {
        try { socket?.close() } catch (_: IOException) { }
        socket = null
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
