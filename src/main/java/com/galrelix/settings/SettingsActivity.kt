package com.galrelix.settings

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.galrelix.R
import com.galrelix.app.App

/**
 * Two switches kept in the App.GENERAL_CONFIG prefs: the purchase confirmation (read by
 * PurchaseFragment, on by default) and Arabic on the first print layout (read by
 * CardDetailFragment.printOne, off by default). Each change is saved at once.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val prefs = getSharedPreferences(App.GENERAL_CONFIG, Context.MODE_PRIVATE)

        findViewById<SwitchCompat>(R.id.switch_buy_confirmation).apply {
            isChecked = prefs.getBoolean(App.ENABLE_BUY_CONFIRMATION, true)
            setOnCheckedChangeListener { _, checked ->
                prefs.edit().putBoolean(App.ENABLE_BUY_CONFIRMATION, checked).apply()
            }
        }
        findViewById<SwitchCompat>(R.id.switch_print_arabic).apply {
            isChecked = prefs.getBoolean(App.ENABLE_PRINT_1_ARABIC, false)
            setOnCheckedChangeListener { _, checked ->
                prefs.edit().putBoolean(App.ENABLE_PRINT_1_ARABIC, checked).apply()
            }
        }
    }
}
