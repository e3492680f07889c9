// Stand-in for the Sunmi printer service's binding callback (com.sunmi.peripheral.printer).
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}
