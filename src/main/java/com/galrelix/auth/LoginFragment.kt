/*
 * Collects a username and password, checks their lengths locally, and posts them with
 * Constants.BRAND to the login endpoint while App shows a progress dialog. The JSON reply either
 * raises an App confirmation dialog or, on status SUCCESS, stores the user through App and opens
 * PINActivity for a result under request code 1212. When that PIN step returns RESULT_OK,
 * ScrollingActivity starts. The dialog from App.showProgress is kept in sad so that both network
 * callbacks can close it.
 */
package com.galrelix.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.helper.Constants
import com.galrelix.home.ScrollingActivity

import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject

class LoginFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    /**
     * Assigned from what App.showProgress returns on each login tap and read only inside the
     * network callbacks; because it is lateinit, reading it before the first assignment throws.
     */
    lateinit var sad: SweetAlertDialog
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.login).setOnClickListener {
            // Both checks run before the combined return, so each short field shows its own error
            // at once. For example, "ab" and "abc" flag both fields, while "abc" and "abcd" pass.
            if (requireView().findViewById<EditText>(R.id.email).text.length < 3) {
                requireView().findViewById<EditText>(R.id.email).error = "Please enter a valid username"
            }
            if (requireView().findViewById<EditText>(R.id.password).text.length < 4) {
                requireView().findViewById<EditText>(R.id.password).error = "Please enter a valid password"
            }
            if (requireView().findViewById<EditText>(R.id.email).text.length < 3 || requireView().findViewById<EditText>(R.id.password).text.length < 4) return@setOnClickListener
            App.showProgress(null, "Authenticating ..") {
               // Names and values go in as two lists in matching order: brand with
               // Constants.BRAND, username with the email field and password with the password
               // field. App.toHashMap receives both lists together.
               post("login", "login",
               arrayListOf("brand", "username", "password"),
               arrayListOf(Constants.BRAND,
                   requireView().findViewById<EditText>(R.id.email).text.toString(),
                   requireView().findViewById<EditText>(R.id.password).text.toString()))
            }.apply {
                sad = this
            }
        }
    }
     /**
      * Sends a form POST to Constants.BASE_URL followed by url, with body parameters that
      * App.toHashMap builds from n and p; the outcome arrives later in one of the two listener
      * methods.
      */
     fun   post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url)
                .addBodyParameter(App.toHashMap(n, p))
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.w("Response", "$response")
                        // A null response skips all handling, so the progress dialog is not hidden
                        // on that path.
                        if (response != null) {
                            App.hideSwal(false, sad)
                            // An error flag of true takes precedence over status. A missing status
                            // is shown as FAILURE and also chooses the alert type through
                            // App.getAlertType.
                            if (response.optBoolean("error", false)) {
                                App.showConfirmation(
                                    response.optString("status", "FAILURE"),
                                    response.optString("description"),
                                    App.getAlertType(response.optString("status", "FAILURE")),
                                    false, true) { }
                            } else {
                                // Only an exact SUCCESS status proceeds; any other status,
                                // including an empty one, is shown in a confirmation dialog.
                                if (response.optString("status") == "SUCCESS") {
                                    App.setUser(response.opt("user").toString())
                                    startActivityForResult(
                                        context?.let {
                                            AnkoInternals.createIntent(it, PINActivity::class.java, arrayOf("mode" to 1))
                                        }
                                        , 1212
                                    )
                                } else {
                                    App.showConfirmation(
                                        response.optString("status"),
                                        response.optString("description"),
                                        App.getAlertType(response.optString("status")),
                                        false, true) { }
                                }
                            }

                        }
                    }

                    // Network or HTTP failures log whatever details the error carries, then close
                    // the progress dialog and show a fixed warning.
                    override fun onError(anError: ANError?) {
                        if (anError != null) {
                            Log.w("Error", "${anError.errorBody}\n${anError.errorDetail}\n${anError.message}")
                        }
                        App.hideSwal(false, sad)
                        App.showConfirmation(
                            "Oops",
                            "Something Went Wrong",
                            SweetAlertDialog.WARNING_TYPE,
                            false, true){ }
                    }
                })
    }
    override  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.w("OCE", "$requestCode   $resultCode")
        // Only RESULT_OK together with request code 1212, the code used to launch PINActivity
        // above, opens ScrollingActivity. A cancelled result, such as PINActivity closing after
        // too many wrong PINs, reaches the else branch and is only logged.
        when (resultCode) {
            Activity.RESULT_OK -> {
                if (requestCode == 1212) {
                    Log.w("hit ok", "tree")
                    context?.startActivity(Intent(context, ScrollingActivity::class.java))
                }
            }
            else -> {
                Log.w("ELSE", "OK")
            }
        }
    }
}
