/*
 * Builds the list from the bonded devices of the default Bluetooth adapter, one "name, newline,
 * address" row each. A tap stores a new BluetoothPrinter for that device in PrinterUtil and marks
 * it initialized before the activity closes.
 */
package com.galrelix.printer

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.galrelix.R

/**
 * Lists the paired Bluetooth devices. A tap makes that device the shared printer and returns
 * RESULT_OK; the caller then connects it.
 */
class DeviceListActivity : AppCompatActivity() {

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        // With no adapter the list is simply empty. The list is fixed when the screen opens, so
        // devices and the rows share the same positions.
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList() ?: listOf()
        val list = findViewById<ListView>(R.id.device_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, devices.map { "${it.name}\n${it.address}" })
        list.setOnItemClickListener { _, _, position, _ ->
            PrinterUtil.printer = BluetoothPrinter(devices[position])
            PrinterUtil.initialized = true
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
