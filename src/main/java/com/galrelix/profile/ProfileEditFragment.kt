/*
 * Lets the signed-in user edit their profile and sends the changes to the server. When the view is
 * created, the fields are filled from App.user(). The update button asks for confirmation, then
 * updateProfile opens a progress dialog, keeps it in sad, and posts the form through post. The
 * request callbacks close that dialog and show the outcome. A non-error response stores any
 * returned user on SUCCESS and, once confirmed, swaps in a new ProfileFragment.
 */
package com.galrelix.profile

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.galrelix.R
import com.galrelix.app.App
import org.json.JSONObject

class ProfileEditFragment : Fragment() {

    /**
     * Holds the dialog returned by App.showProgress in updateProfile, and both request callbacks
     * close it through App.hideSwal. Being lateinit, it must be assigned before either callback
     * reads it.
     */
    lateinit var sad: SweetAlertDialog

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
        return inflater.inflate(R.layout.fragment_profile_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the four contact fields are prefilled. Password and pin are never filled from the
        // stored user, and with no stored user every field keeps what the layout gives it.
        val user = App.user()
        if (user != null) {

            view.findViewById<TextInputEditText>(R.id.profile_name).setText(user.name)
            view.findViewById<TextInputEditText>(R.id.profile_email).setText(user.email)
            view.findViewById<TextInputEditText>(R.id.profile_phone).setText(user.mobile)
            view.findViewById<TextInputEditText>(R.id.profile_address).setText(user.address)
        }

        view.findViewById<AppCompatButton>(R.id.profile_update_button).setOnClickListener {
            // The update runs from the confirmation's callback rather than directly on the click.
            App.showConfirmation("Are you sure!", "to update profile?", SweetAlertDialog.NORMAL_TYPE, true, true) {

                updateProfile()

            }
        }

    }

    fun updateProfile() {
        sad = App.showProgress("Please wait..", "while updating profile info") {
            // Keys and values are two lists in matching order, so each value sits at the same
            // index as its key, and a new field must go into both at the same position. With no
            // stored user, App.user()?.id.toString() gives the text null as user_id.
            post("user/update/profile", "profile", arrayListOf<String>("user_id", "name", "email", "mobile", "address", "password", "pin"),
                arrayListOf<String>(App.user()?.id.toString(), view!!.findViewById<TextInputEditText>(R.id.profile_name).text.toString(), view!!.findViewById<TextInputEditText>(R.id.profile_email).text.toString(), view!!.findViewById<TextInputEditText>(R.id.profile_phone).text.toString(), view!!.findViewById<TextInputEditText>(R.id.profile_address).text.toString(), view!!.findViewById<TextInputEditText>(R.id.profile_password).text.toString(), view!!.findViewById<TextInputEditText>(R.id.profile_pin).text.toString()))
        }
    }


    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        // Posts to BASE_URL plus the given path, sending the stored user's token as a header and
        // the paired lists as body parameters.
        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url)
                .addHeaders("token", App.user()?.tocken )
                .addBodyParameter(App.toHashMap(n, p))
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.w("Response", response.toString())

                        if (response != null) {
                            App.hideSwal(sad = sad)

                            // A true error flag shows the server's status, or FAILURE if it is
                            // absent, with its description, and stays on this screen.
                            if (response.optBoolean("error", false)) {
                                App.showConfirmation(response.optString("status", "FAILURE"), response.optString("description"), App.getAlertType(response.optString("status", "FAILURE")), false, true) {
                                }

                            } else {
                                // Only a SUCCESS status replaces the stored user with the
                                // response's user value as text. Any other non-error status still
                                // shows its message and then leads back to the profile view.
                                if (response.optString("status") == "SUCCESS") {
                                    App.setUser(response.opt("user").toString())
                                }
                                App.showConfirmation(response.optString("status"), response.optString("description"), App.getAlertType(response.optString("status")), false, true) {
                                    App.replaceFragment(ProfileFragment.newInstance(), false, false)
                                }

                            }

                        }

                    }

                    override fun onError(anError: ANError?) {
                        // handle error
                        if (anError != null) {
                            Log.w("Error", anError.errorBody + "\n" + anError.errorDetail + "\n" + anError.message)
                        }

                        // The dialog is closed whether or not an error object arrived, and the
                        // user only sees a generic warning.
                        App.hideSwal(sad = sad)

                        App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) {
                        }

                    }
                })
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            ProfileEditFragment().apply {
                arguments = Bundle()
            }
    }
}
