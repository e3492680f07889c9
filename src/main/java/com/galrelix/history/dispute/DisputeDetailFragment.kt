/*
 * Shows one purchase's details with its list of dispute messages, and lets the user send a new
 * dispute message. onCreate reads the purchase id from the arguments. onViewCreated opens a
 * progress dialog and calls post with key "history". That response fills the header views and
 * passes the "disputes" array to makeData. The send button calls post with key "dispute". On any
 * reply without an error flag, the message field is cleared and the detail is fetched again. The
 * sad field holds whichever progress dialog was opened last, and each response hides that one.
 */
package com.galrelix.history.dispute

import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.galrelix.R
import com.galrelix.app.App
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Calendar

class DisputeDetailFragment : Fragment() {
    /**
     * Filled only from a successful "history" response.
     */
    lateinit var purchase: JSONObject
    /**
     * Replaced each time a progress dialog is opened, so hideSwal in post always acts on the most
     * recent one.
     */
    lateinit var sad: SweetAlertDialog
    lateinit var adapter: DisputeDetailAdapter
    lateinit var purchaseId:String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getString returns null when the key is absent, and Kotlin's toString on null yields
            // the text "null", so purchaseId is always initialised once arguments exist.
            purchaseId = it.getString("purchase_id").toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dispute_detail, container, false)
        }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.history_rv2)
            .setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // purchaseId is appended to the query without URL encoding.
        sad=App.showProgress("Please wait","while loading data") { post("dispute/detail?purchase_id="+purchaseId,"history",true)}
        view.findViewById<AppCompatButton>(R.id.chat_send)
            .setOnClickListener {
                val message=view.findViewById<AppCompatEditText>(R.id.chat_message).text.toString()
                // The message is URL-encoded as UTF-8, so a space becomes "+" and "&" becomes
                // "%26". The status parameter is always sent as 0.
                sad=App.showProgress("Please wait","disputing") { post("dispute/create?purchase_id="+purchaseId+"&message="+URLEncoder.encode(message,"UTF-8")+"&status=0","dispute",true) }
            }
        }

    override fun onDestroy() {
        super.onDestroy()
    }

     /**
      * Fills target with the chosen date in the form day-month-year, without zero padding. The
      * lambda's year parameter shadows the outer year.
      */
     fun pickDate(target:TextInputEditText) {
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]
        DatePickerDialog(requireContext(),
            R.style.DialogTheme,
            { view, year, monthOfYear, dayOfMonth -> target.setText("" + dayOfMonth + "-" + (monthOfYear + 1) + "-" + year) }, year, month, day)
            .show()
    }
    /*****
     * Sends a GET request to the API and handles the response for the given key
     */

    fun post(url: String, key: String, first: Boolean = false)
    {
        Log.w("URL:",url)
        // Despite the method name, the request is a GET on BASE_URL plus url, with the user's
        // tocken value as the "token" header.
        AndroidNetworking.get(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", response.toString())
                    response?.let {
                        // The dialog is hidden only when the response is non-null.
                        App.hideSwal(false,sad)
                        if (it.optBoolean("error", false)) {
                            // An error flag in the body shows the server's status and description,
                            // and the dialog's callback logs the user out.
                            App.showConfirmation(it.optString("status", "FAILURE"), it.optString("description"), App.getAlertType(it.optString("status", "FAILURE")), false, true) { App.logout() }
                        } else {
                            if (it.optString("status") == "SUCCESS") {
                                // Nothing is shown once the view is gone.
                                if (key == "history" && view != null) {
                                    purchase=it.optJSONObject("purchase")
                                    purchase?.let {
                                        requireView().findViewById<AppCompatTextView>(R.id.hist_name).setText(it.optJSONObject("card_detail").optString("name"))
                                        requireView().findViewById<AppCompatTextView>(R.id.hist_user).setText(it.optJSONObject("user_obj").optString("name"))
                                        requireView().findViewById<AppCompatTextView>(R.id.hist_amount).setText(it.optString("actual_amount").toDouble().toString())
                                        requireView().findViewById<AppCompatTextView>(R.id.hist_date).setText(it.optString("created_at"))
                                        requireView().findViewById<AppCompatTextView>(R.id.hist_count).setText(it.optString("count"))
                                        requireView().findViewById<AppCompatTextView>(R.id.hist_prevbal).setText(it.optString("previous_balance").toDouble().toString())
                                        requireView().findViewById<AppCompatTextView>(R.id.hist_aftbal).setText(it.optString("after_balance").toDouble().toString())
                                        // The card's icon name is appended to a fixed uploads
                                        // path. A placeholder shows while loading, and the image
                                        // is resized to 60 by 60.
                                        Glide.with(this@DisputeDetailFragment)
                                            .load("https://shop.example/uploads/card/" + it.optJSONObject("card_detail").optString("icon")).apply(
                                                RequestOptions().placeholder(R.drawable.placeholder).override( 60,60)
                                            ).into(requireView().findViewById<CircleImageView>(R.id.hist_icon))
                                    }
                                    makeData(it.optJSONArray("disputes"))
                                }
                            }else{
                                // Any status other than SUCCESS is shown to the user, with no
                                // logout.
                                App.showConfirmation(it.optString("status"), it.optString("description"), App.getAlertType(it.optString("status")), false, true) {}
                            }
                            // Reached for any response without the error flag, whether or not its
                            // status was SUCCESS, so the list reloads after every such send.
                            if (key == "dispute") {
                                view?.findViewById<AppCompatEditText>(R.id.chat_message)?.setText("")
                               sad= App.showProgress("Please wait","while loading data") {
                                    post("dispute/detail?purchase_id="+purchaseId, "history", true)}
                            }
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    // Logs the body, the detail and the message of the failure, when one is given.
                    anError?.let{Log.w("Error",it.errorBody+"\n"+it.errorDetail+"\n"+it.message)}
                    App.hideSwal(false,sad)
                    App.showConfirmation("Oops","Something Went Wrong",SweetAlertDialog.WARNING_TYPE,false,true){}
                }
            })
    }
    /**
     * Builds a new adapter on each call, replacing the list shown before.
     */
    fun makeData(json: JSONArray) {
        adapter = DisputeDetailAdapter(json)
        requireView().findViewById<RecyclerView>(R.id.history_rv2).setAdapter(adapter)
    }

    companion object {
        /**
         * JvmStatic lets Java callers use DisputeDetailFragment.newInstance without the Companion
         * qualifier.
         */
        @JvmStatic
        fun newInstance(purchaseId: String) =
            DisputeDetailFragment().apply {
                arguments = Bundle().apply {
                    // Stored under the same key that onCreate reads back.
                    putString("purchase_id", purchaseId)
                }
            }
    }

}
