package com.galrelix.helper

import java.util.Locale

// Formats with a fixed locale so the decimal separator always parses back
fun Float.roundTo(n : Int) : Float {
    return "%.${n}f".format(Locale.ROOT, this).toFloat()
}

/**
 * Rounds like the Float version, e.g. 1.2349.roundTo(2) gives 1.23. A negative n makes the format
 * string invalid.
 */
fun Double.roundTo(n : Int) : Double {
    return "%.${n}f".format(Locale.ROOT, this).toDouble()
}
