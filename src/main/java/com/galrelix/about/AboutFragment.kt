/*
 * A dialog fragment that inflates its layout in onCreateView and only fills it in onViewCreated,
 * once the view tree exists. The name comes from the string resources and the version from
 * BuildConfig, and the OK listener dismisses the dialog.
 */
package com.galrelix.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galrelix.BuildConfig
import com.galrelix.R

/**
 * Dialog opened from the drawer: the app name, its version and an OK button that closes it.
 */
class AboutFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.about_name).text = getString(R.string.app_name)
        // The "Version " prefix is written in code, not taken from a string resource, so it is
        // never translated.
        view.findViewById<TextView>(R.id.about_version).text = "Version ${BuildConfig.VERSION_NAME}"
        view.findViewById<Button>(R.id.about_ok).setOnClickListener {
            dismiss()
        }
    }
}
