/*
 * Shows a sign-up form and creates a new user through a POST request. When the view is created,
 * some role radio buttons are hidden depending on the signed-in user's role, and a click listener
 * is attached to the sign-up button. On click, the listener checks field lengths, opens a progress
 * dialog and calls post with parallel lists of parameter names and values. The network callbacks
 * close the progress dialog and show a result dialog. Only the success dialog leads back to the
 * previous screen.
 */
package com.galrelix.auth

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.helper.Constants

import org.json.JSONObject

class SignUpFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.signup_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Role "4" hides the s_master option and role "5" hides both s_master and s_dist. Role
        // "1", any other role and a null user leave every option visible.
        when (App.user()?.role) {
            "1" ->{}
            "4" -> {
                requireView().findViewById<RadioButton>(R.id.s_master).visibility = View.GONE
            }
            "5" -> {
                requireView().findViewById<RadioButton>(R.id.s_master).visibility = View.GONE
                requireView().findViewById<RadioButton>(R.id.s_dist).visibility = View.GONE
            }
            else -> {
            }
        }
        // The checks run in order and stop at the first failure, so at most one error is set per
        // click. Lengths are counted in characters.
        requireView().findViewById<Button>(R.id.signup).setOnClickListener {
            if(requireView().findViewById<EditText>(R.id.s_name).text.length<4) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Invalid Name"
                return@setOnClickListener
            }
            if(requireView().findViewById<EditText>(R.id.s_uname).text.length<4) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Invalid Userame"
                return@setOnClickListener
            }
            if(requireView().findViewById<EditText>(R.id.s_email).text.length<4) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Invalid Email"
                return@setOnClickListener
            }
            // For example, a 9-character mobile number fails here and nothing is sent. A
            // 10-character one passes on to the password check.
            if(requireView().findViewById<EditText>(R.id.s_mobile).text.length<10) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Invalid Mobile"
                return@setOnClickListener
            }
            if(requireView().findViewById<EditText>(R.id.s_password).text.length<5) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Please enter a strong password"
                return@setOnClickListener
            }
            // The request is started inside the progress block. Both listener callbacks in post
            // call App.hideSwal to close that dialog.
            App.showProgress(msg = "Creating user ..") {
                // App.toHashMap pairs the two lists by position, so both lists must keep the same
                // order. The role value sent is the tag of the radio button checked in s_role.
                post("user/signup", "login", arrayListOf("brand", "username", "name", "email", "mobile", "password", "role"),
                    arrayListOf(Constants.BRAND,requireView().findViewById<EditText>(R.id.s_uname).text.toString(),requireView().findViewById<EditText>(R.id.s_name).text.toString(),requireView().findViewById<EditText>(R.id.s_email).text.toString(),requireView().findViewById<EditText>(R.id.s_mobile).text.toString(),requireView().findViewById<EditText>(R.id.s_password).text.toString(),
                        (view.findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.s_role).checkedRadioButtonId)).tag.toString()))
            }
        }
    }

    /**
     * Appends url to Constants.BASE_URL, sends the paired names and values as form body parameters
     * with the user's token as a header, and parses the reply as a JSON object.
     */
    fun post(url : String,key : String, n : ArrayList<String>, p : ArrayList<String>) {
        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url)
            .addBodyParameter(App.toHashMap(n, p))
            .addHeaders("token", App.user()?.tocken)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response",response.toString())
                    if (response != null) {
                        App.hideSwal()
                        // The error flag is tested before status. A reply of
                        // {"error":true,"status":"SUCCESS"} therefore takes this branch and shows
                        // "SUCCESS" with the description. If status is missing, "FAILURE" is used
                        // for both the title and the alert type.
                        if(response.optBoolean("error",false))
                        {
                            App.showConfirmation(response.optString("status","FAILURE"),response.optString("description"),  App.getAlertType(response.optString("status","FAILURE")), false,true) {}
                        }
                        else if(response.optString("status")=="SUCCESS")
                        {
                            // Only this dialog's confirm action navigates, by sending a back press
                            // to the hosting activity.
                            App.showConfirmation("Success","New User has created",  SweetAlertDialog.SUCCESS_TYPE, false,true) {
                                activity?.onBackPressed()
                            }
                        }
                        else
                            App.showConfirmation(response.optString("status"),response.optString("description"),  App.getAlertType(response.optString("status")), false,true) {}
                    }
                }

                // This covers network and parsing failures. Details are logged only when an error
                // object is present, but the progress dialog is always hidden and the same generic
                // warning is always shown.
                override fun onError(anError: ANError?) {
                    if(anError!=null) Log.w("Error","${anError.errorBody}\n${anError.errorDetail}\n${anError.message}")
                    App.hideSwal()
                    App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false,true) {}
                }
            })
    }


}
