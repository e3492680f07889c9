/*
 * Shows a user's profile card and posts a deposit for that user to the "fund/deposit" endpoint.
 * newInstance packs the user and a mode number into the arguments, and onCreate reads them back.
 * onViewCreated fills the card and shows the input fields for that mode. The deposit button asks
 * for confirmation and then calls depositNow, which opens a progress dialog and calls post. The
 * listener in post closes that dialog through sad, may replace the stored user, and reports the
 * outcome.
 */
package com.galrelix.wallet

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.User
import org.json.JSONObject

class DepositFragment : Fragment() {

    /**
     * Progress dialog set by depositNow; both branches of the post listener close it, so it must
     * be assigned before a reply comes back.
     */
    lateinit var sad: SweetAlertDialog
    /**
     * Set only when arguments exist, and onViewCreated reads it, so the fragment has to be built
     * through newInstance or the first read throws UninitializedPropertyAccessException.
     */
    lateinit var user: User
    /**
     * Mode number: 1 shows the amount field and the deposit-type radio group, and any other value
     * (0 when no arguments) shows the payment field instead.
     */
    var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            user = it.getSerializable("user") as User
            type = it.getInt("type")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_deposit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The embedded user card takes its view ids from the com.galrelix.milomart R class, not
        // the local one.
        val v = requireView().findViewById<View>(R.id.deposit_user_view)
        v.findViewById<AppCompatTextView>(com.galrelix.milomart.R.id.user_name).text = user.name
        v.findViewById<AppCompatTextView>(com.galrelix.milomart.R.id.user_email).text = user.email
        v.findViewById<AppCompatTextView>(com.galrelix.milomart.R.id.user_mobile).text = user.mobile
        v.findViewById<AppCompatTextView>(com.galrelix.milomart.R.id.user_address).text = user.address
        // Balances are shown as doubles, so a balance of 150 appears as 150.0.
        v.findViewById<AppCompatTextView>(com.galrelix.milomart.R.id.user_balance).text = user.balance.toDouble().toString()
        v.findViewById<AppCompatTextView>(com.galrelix.milomart.R.id.user_bal).text = user.balance.toDouble().toString()
        v.findViewById<AppCompatTextView>(com.galrelix.milomart.R.id.user_due).text = user.due.toDouble().toString()
        // Hides the card's own action buttons and spinner so that this screen offers only the
        // deposit.
        v.findViewById<AppCompatButton>(com.galrelix.milomart.R.id.user_deposit).visibility = View.GONE
        v.findViewById<AppCompatButton>(com.galrelix.milomart.R.id.user_payment).visibility = View.GONE
        v.findViewById<AppCompatButton>(com.galrelix.milomart.R.id.user_update_package).visibility = View.GONE
        v.findViewById<Spinner>(com.galrelix.milomart.R.id.spinner).visibility = View.GONE

        when(type) {
            1->{
                requireView().findViewById<TextInputLayout>(R.id.deposit_payment_layout).visibility = View.GONE
                requireView().findViewById<RadioGroup>(R.id.deposit_type).visibility = View.VISIBLE
            }
            else->{
                requireView().findViewById<TextInputLayout>(R.id.deposit_amount_layout).visibility = View.GONE
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.deposit_deposit).setOnClickListener {
            App.showConfirmation("Are you sure!",
                "to deposit ${requireView().findViewById<TextInputEditText>(R.id.deposit_amount).text} to ${user.name}",
                SweetAlertDialog.NORMAL_TYPE, true, true){
                // Runs only from the confirmation callback, so cancelling the dialog sends
                // nothing.
                depositNow(view)
            }
        }
    }

    /**
     * Field names and values are matched by position, so the nth name pairs with the nth value.
     * Fields hidden by the mode are still sent with whatever text they hold. deposit_type is the
     * tag of the checked radio button, or an empty string when none is checked, because the lookup
     * then finds no view.
     */
    fun depositNow(view: View) {
        sad = App.showProgress(null, "transferring amount...") {
            post("fund/deposit", "deposit", arrayListOf(
                "user", "amount", "payment", "deposit_type", "description"), arrayListOf(
                user.id,
                "${requireView().findViewById<TextInputEditText>(R.id.deposit_amount).text}",
                "${requireView().findViewById<TextInputEditText>(R.id.deposit_payment).text}",
                "${view.findViewById<RadioButton?>(requireView().findViewById<RadioGroup>(R.id.deposit_type).checkedRadioButtonId)?.tag ?: ""}",
                "${requireView().findViewById<TextInputEditText>(R.id.remark_payment).text}",
            ))
        }
    }

    fun post(
        url: String,
        key: String,
        n: ArrayList<String>,
        p: ArrayList<String>
    ) {
        // Joins Constants.BASE_URL with url, sends the current user's tocken as the "token"
        // header, and posts the fields built from n and p by App.toHashMap.
        AndroidNetworking
            .post(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n, p))
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", "$response")
                    response?.run {
                        App.hideSwal(false, sad)
                        // A non-null "user" object in the reply replaces the stored user through
                        // its JSON text.
                        if (has("user") && !isNull("user")){
                            App.setUser("${optJSONObject("user")}")
                        }
                        // When the reply has error set to true, the status title falls back to
                        // "FAILURE" if it is missing, and closing the dialog keeps this screen
                        // open for another try.
                        if (optBoolean("error", false)){
                            App.showConfirmation(response.optString("status", "FAILURE"),
                                response.optString("description"),
                                App.getAlertType(response.optString("status", "FAILURE")), false, true)
                            { }

                        } else {
                            App.showConfirmation(response.optString("status"),
                                response.optString("description"),
                                App.getAlertType(response.optString("status")), false, true)
                            {
                                // After a reply without an error, closing the result dialog
                                // returns to the previous screen.
                                goBack()
                            }
                            response.optString("status") == "SUCCESS"
                        }
                    }
                }

                // Network or parsing failures log what details exist, close the progress dialog
                // and show a generic warning.
                override fun onError(anError: ANError?) {
                    if (anError != null) {
                        Log.w("Error", anError.errorBody + "\n" + anError.errorDetail + "\n" + anError.message)
                    }
                    App.hideSwal(false, sad)
                    App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true){
                    }
                }
            })
    }

    companion object {
        @JvmStatic
        fun newInstance(user: User, type: Int) =
            DepositFragment().apply {
                // These keys must match the ones onCreate reads.
                arguments = Bundle().apply {
                    putSerializable("user", user)
                    putInt("type", type)
                }
            }
    }

    fun goBack() {
        // Does nothing when the fragment is no longer attached to an activity.
        activity?.onBackPressed()
    }
}
