package com.galrelix.printer.Arabic

import android.icu.text.ArabicShaping

/**
 * Turns Arabic letters into their joined presentation forms, kept in logical order.
 */
object ArabicUtil {

    fun convertToUnicodeString(text: String): String {
        return ArabicShaping(ArabicShaping.LETTERS_SHAPE or ArabicShaping.TEXT_DIRECTION_LOGICAL).shape(text)
    }
}
