// Stand-in for the Sunmi printer service's result callback (com.sunmi.peripheral.printer); the
// stand-in service never calls it.
package com.sunmi.peripheral.printer

abstract class InnerResultCallback
