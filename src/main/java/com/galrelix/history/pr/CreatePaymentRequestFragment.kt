/*
 * Builds a payment-request form whose date field opens a date picker and whose button, after a
 * confirmation dialog, posts the form fields to the server. createPaymentRequest opens a progress
 * dialog, stores it in sad and hands the field values to post; post's callbacks dismiss that
 * dialog and show the server's outcome. So sad must be set before a response arrives, and the
 * field ids must match the inflated layout.
 */
package com.galrelix.history.pr

import android.app.DatePickerDialog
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
import java.util.Calendar
import org.json.JSONObject

class CreatePaymentRequestFragment : Fragment() {
    /**
     * Progress dialog opened by createPaymentRequest and closed by post's response and error
     * callbacks.
     */
    lateinit var sad: SweetAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_payment_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tapping the date field fills that same field with the picked date.
        view.findViewById<TextInputEditText>(R.id.date).setOnClickListener {
            pickDate(view.findViewById(R.id.date))
        }

        // Nothing is sent until the user confirms; the confirmation callback starts the request.
        view.findViewById<AppCompatButton>(R.id.create_pr_button).setOnClickListener {
            App.showConfirmation("Are you sure!", "to add payment request?",
                SweetAlertDialog.NORMAL_TYPE, true, true) {
                createPaymentRequest()
            }
        }
    }

    fun createPaymentRequest() {
        sad = App.showProgress("Please wait..", "while creating payment request") {
            // Keys and values are two parallel lists in the same order, so "amount" pairs with the
            // amount field and so on; if the fragment has no view, each value becomes the text
            // "null", since a null text converts to that string.
            post("payment/request/create", "pr",
                arrayListOf("amount", "ref_no", "date", "notes"),
                arrayListOf(
                    view?.findViewById<TextInputEditText>(R.id.amount)?.text.toString(),
                    view?.findViewById<TextInputEditText>(R.id.update_date)?.text.toString(),
                    view?.findViewById<TextInputEditText>(R.id.date)?.text.toString(),
                    view?.findViewById<TextInputEditText>(R.id.notes)?.text.toString()
                )
            )
        }
    }

    fun pickDate(target: TextInputEditText) {
        // The dialog opens preset to today's year, month and day.
        val calendar: Calendar = Calendar.getInstance()
        val year: Int = calendar.get(Calendar.YEAR)
        val month: Int = calendar.get(Calendar.MONTH)
        val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
        // Months arrive zero-based, hence pickedMonth + 1, so month index 2 with day 5 is written
        // as "-3-5", without zero padding.
        val datePickerDialog = DatePickerDialog(
            requireContext(), R.style.DialogTheme,
            DatePickerDialog.OnDateSetListener { datePicker, pickedYear, pickedMonth, pickedDay ->
                target.setText("$pickedYear-${pickedMonth + 1}-$pickedDay")
            }, year, month, day
        )
        datePickerDialog.show()
    }

    fun post(url: String, key: String, n:ArrayList<String>, p:ArrayList<String>) {
        // The endpoint is BASE_URL plus url, with the logged-in user's token sent as a header and
        // the paired fields sent as the form body.
        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n, p))
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", response.toString())
                    response?.let {
                        App.hideSwal(false, sad)
                        // A missing "error" key counts as false, so such replies take the success
                        // branch.
                        if (it.optBoolean("error", false)) {
                            App.showConfirmation(it.optString("status", "FAILURE"),
                                it.optString("description"),
                                App.getAlertType(it.optString("status", "FAILURE")), false, true) {
                                // Confirming a server-reported error logs the user out.
                                App.logout()
                            }
                        } else {
                            App.showConfirmation(it.optString("status"),
                                it.optString("description"),
                                App.getAlertType(it.optString("status")), false, true) {
                                // Only an exact "SUCCESS" status closes the fragment; any other
                                // status, or none, leaves the form open for another try.
                                if (it.optString("status") == "SUCCESS") {
                                    App.removeFragment()
                                }
                            }
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    // Logs whatever detail the failure carries; the progress dialog is then
                    // dismissed and a generic warning shown even when anError is null.
                    anError?.let {
                        Log.w("Error", "${it.errorBody}\n${it.errorDetail}\n${it.message}")
                    }
                    App.hideSwal(false, sad)
                    App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) {}
                }
            })
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            CreatePaymentRequestFragment().apply {
                // The arguments bundle is empty, so newInstance just returns a fresh fragment with
                // a bundle attached.
                arguments = Bundle().apply {

                }
            }
    }
}
