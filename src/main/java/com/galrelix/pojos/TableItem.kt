/*
 * Holds one four-column row as index-matched text, width and alignment arrays.
 */
package com.galrelix.pojos

class TableItem {
    var text: Array<String> = arrayOf("test", "test", "test", "")
    var width: IntArray = intArrayOf(2, 1, 2, 1)
    var align: IntArray = intArrayOf(0, 0, 0, 0)
}
