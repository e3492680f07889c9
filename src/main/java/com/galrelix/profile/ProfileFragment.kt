/*
 * Shows the stored user's name, email, phone and address as read-only text, and opens
 * ProfileEditFragment when the edit button is tapped. If App.user() is null, the texts keep their
 * layout defaults. Each new instance reads App.user() again in onViewCreated, so the instance that
 * ProfileEditFragment swaps in after an update shows the newly stored values.
 */
package com.galrelix.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.galrelix.R
import com.galrelix.app.App

class ProfileFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val user = App.user()
        if (user != null) {

            view.findViewById<AppCompatTextView>(R.id.profile_name).text = user.name
            view.findViewById<AppCompatTextView>(R.id.profile_email).text = user.email
            view.findViewById<AppCompatTextView>(R.id.profile_phone).text = user.mobile
            view.findViewById<AppCompatTextView>(R.id.profile_address).text = user.address
        }

        view.findViewById<AppCompatImageButton>(R.id.profile_edit).setOnClickListener {

            // Each tap builds a new edit fragment, and that fragment's success path replaces
            // itself with a new ProfileFragment instead of returning to this one.
            App.replaceFragment(ProfileEditFragment.newInstance())

        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            ProfileFragment().apply {
                arguments = Bundle()
            }
    }
}
