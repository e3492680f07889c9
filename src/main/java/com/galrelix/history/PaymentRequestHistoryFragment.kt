/*
 * Shows a paged list of payment requests for a date range, and lets the user cancel one or open
 * the form for a new one. onViewCreated sets up the views and asks for the first page. The scroll
 * listener asks for further pages, the filter button asks for a fresh first page, and a local
 * broadcast carrying an id starts a cancel. Every request goes through post, which sends a GET
 * with the user's token and routes the reply by its key: history replies update the counts, the
 * next page number and the rows through makeData, while cancel replies only show a dialog. The
 * fields next, isLoading, rechs and sad are shared between the listener, the requests and their
 * replies.
 */
package com.galrelix.history

import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.history.pr.CreatePaymentRequestFragment

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class PaymentRequestHistoryFragment : Fragment() {
    /**
     * Page number the scroll listener asks for next. post sets it from the reply's next page URL
     * and sets it to 0 when there is none, which stops further scroll loads.
     */
    var next = 1
    /**
     * How many rows before the end a scroll starts the next load: with 10 rows, a load starts once
     * the last visible position is 6 or more.
     */
    var visibleThreshold = 4
    /**
     * Set after a scroll load starts and cleared by both reply paths, so repeated scroll events
     * don't send the same page again while one is pending.
     */
    var isLoading: Boolean = false
    var total = 0;
    lateinit var adapter: PaymentRequestAdapter;
    var lastVisibleItem = 0
    var totalItemCount = 0
    /**
     * All rows shown so far. A first load or a filter replaces it, and scroll pages append to it.
     */
    lateinit var rechs: JSONArray;
    /**
     * Progress dialog of the latest request. Each new request overwrites it, and a reply hides
     * whichever dialog it holds at that moment.
     */
    lateinit var sad: SweetAlertDialog;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated without attaching it to the container, leaving that to the
        // fragment manager.
        return inflater.inflate(R.layout.fragment_phistory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.history_rv).apply {
            // A vertical, non-reversed list; the scroll listener below casts this manager back to
            // read item positions.
            layoutManager = LinearLayoutManager(this@PaymentRequestHistoryFragment.context, LinearLayoutManager.VERTICAL, false)
        }
        // Tapping a date field opens a picker that writes the chosen date into that same field.
        requireView().findViewById<TextInputEditText>(R.id.from).setOnClickListener {
            pickDate(requireView().findViewById(R.id.from))
        }
        requireView().findViewById<TextInputEditText>(R.id.to).setOnClickListener {
            pickDate(requireView().findViewById(R.id.to))
        }
        requireView().findViewById<FloatingActionButton>(R.id.add_new_fab).visibility = View.VISIBLE
        requireView().findViewById<FloatingActionButton>(R.id.add_new_fab).setOnClickListener {

            // Replaces this screen with the form for a new payment request.
            App.replaceFragment(CreatePaymentRequestFragment.newInstance())

        }
        val linearLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager as LinearLayoutManager
        // Loads the next page once the list is scrolled close to its end
        requireView().findViewById<RecyclerView>(R.id.history_rv)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Both values are refreshed on every scroll event, whatever its direction.
                    totalItemCount = linearLayoutManager.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    Log.w("DEBB", "${totalItemCount} ${lastVisibleItem} ${isLoading} ${visibleThreshold}")
                    // Loads only when no load is running, the end is within visibleThreshold rows,
                    // and the last reply named a next page.
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold && next > 0) {
                        // first stays false here, so the page's rows are appended to rechs instead
                        // of replacing them.
                        sad = App.showProgress("Please wait", "while loading data") {
                            post(
                                "payment/request/report?from=${
                                    requireView().findViewById<TextInputEditText>(
                                        R.id.from
                                    ).text
                                }&to=${
                                    requireView().findViewById<TextInputEditText>(
                                        R.id.to
                                    ).text
                                }&page=${next}", "history"
                            )

                        }
                        isLoading = true
                    }
                }
            })
        requireView().findViewById<AppCompatButton>(R.id.filter).setOnClickListener {
            // The filter sends the current from and to text as given by pickDate, and asks for the
            // first page.
            sad =  App.showProgress("Please wait", "while loading data") {
                post(
                    "payment/request/report?from=${
                        requireView().findViewById<TextInputEditText>(
                            R.id.from
                        ).text
                    }&to=${
                        requireView().findViewById<TextInputEditText>(
                            R.id.to
                        ).text
                    }&page=1", "history", true
                )
            }
        }
        // Opening load with no dates and no page number; first is set so rechs is created before
        // makeData appends to it.
        sad = App.showProgress("Please wait", "while loading data") {
            post("payment/request/report", "history", true)
        }
        // Registered each time a view is created, and removed again in onDestroyView.
        context?.let { LocalBroadcastManager.getInstance(it) }?.registerReceiver(paymentRequestCancelReceiver, IntentFilter("pr_cancel_receiver"));
    }

    /**
     * Receives cancel requests through the local broadcast manager; an intent without an id extra
     * is ignored.
     */
    val paymentRequestCancelReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            intent?.let {
                if(it.hasExtra("id")){
                    // Nothing is sent until the user confirms. The update call then sets status 2
                    // for the broadcast's id, and its reply is handled under the cancel key.
                    App.showConfirmation("Are you sure!", "to cancel payment request?", type = SweetAlertDialog.NORMAL_TYPE, cancel = true, confirm = true) {
                        sad = App.showProgress("Please wait..", "Cancelling payment request") {
                            post("payment/request/update?payment_req_id=${it.getStringExtra("id")}&status=2" , "cancel")
                        }
                    }
                }

            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { LocalBroadcastManager.getInstance(it) }?.unregisterReceiver(paymentRequestCancelReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.let { LocalBroadcastManager.getInstance(it) }?.unregisterReceiver(paymentRequestCancelReceiver)

    }

    /**
     * Opens a date picker preset to today and writes the choice into target as day-month-year. The
     * picker's month counts from 0, hence the +1, and numbers aren't zero-padded, so day 5 of the
     * second month is written as 5-2 followed by the year.
     */
    fun pickDate(target: TextInputEditText) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        DatePickerDialog(
            requireContext(), R.style.DialogTheme,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                target.setText("$dayOfMonth-${monthOfYear + 1}-$year")
            },
            year,
            month,
            day
        ).show()
    }

    /**
     * Despite its name, this sends a GET to BASE_URL plus url with the token header. key picks how
     * a successful reply is used. first, set by the opening load and the filter, makes a history
     * reply replace the rows rather than add to them.
     */
    fun post(url: String, key: String, first: Boolean = false) {
        AndroidNetworking.get(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // Cleared for any reply, so the next scroll can ask for a further page.
                    isLoading = false
                    Log.w("Response", "$response")
                    response?.let {
                        App.hideSwal(sad = sad)
                        // A reply with error true is shown with its status and description, with
                        // status defaulting to FAILURE, and confirming that dialog logs the user
                        // out.
                        if (it.optBoolean("error", false) == true) {
                            App.showConfirmation(
                                it.optString("status", "FAILURE"),
                                it.optString("description"),
                                type = App.getAlertType(
                                    it.optString(
                                        "status",
                                        "FAILURE"
                                    )
                                ),
                                cancel = false,
                                confirm = true
                            ) {
                                App.logout()
                            }
                        } else {
                            // Only SUCCESS replies update the screen; any other status is shown as
                            // a dialog whatever the key.
                            if (it.optString("status") == "SUCCESS") {
                                if (key == "history") {
                                    // The title shows the three counts, each 0 when absent, for
                                    // example Pending: 3 | Approved: 5 | Rejected: 1.
                                    view?.findViewById<TextView>(R.id.title)?.let { it1 ->
                                        it1.text = "Pending: ${
                                            it.optInt(
                                                "pending",
                                                0
                                            )
                                        } | Approved: ${
                                            it.optInt(
                                                "approved",
                                                0
                                            )
                                        } | Rejected: ${
                                            it.optInt(
                                                "rejected",
                                                0
                                            )
                                        }"
                                    }
                                    total = it.optJSONObject("history").optInt("total")
                                    // A JSON null next_page_url is read as the text null, which
                                    // ends paging with next set to 0. The parse below needs page
                                    // to be the URL's last parameter: a URL ending in ?page=3
                                    // gives 3.
                                    val nextPage = it.optJSONObject("history").optString("next_page_url", "");
                                    // The next page number is what follows the last '=' of the URL
                                    next = if (nextPage != "null") Integer.parseInt(nextPage.substringAfterLast("=")) else 0
                                    Log.w("NEXT", "$next ")
                                    // A fresh array is made only for the opening load and the
                                    // filter, so makeData sees a new rechs and builds a new
                                    // adapter.
                                    if(first) rechs = JSONArray()
                                    makeData(it.optJSONObject("history").optJSONArray("data"))
                                }
                            } else {
                                App.showConfirmation(
                                    it.optString("status"),
                                    it.optString("description"),
                                    type = App.getAlertType(
                                        it.optString(
                                            "status"
                                        )
                                    ),
                                    cancel = false,
                                    confirm = true
                                ) {
                                }
                            }
                            // A successful cancel shows the server status and description as a
                            // dialog; any other status was shown above.
                            if(key == "cancel" && it.optString("status") == "SUCCESS"){
                                App.showConfirmation(
                                    it.optString("status"),
                                    it.optString("description"),
                                    type = App.getAlertType(
                                        it.optString(
                                            "status"
                                        )
                                    ),
                                    cancel = false,
                                    confirm = true
                                ) {
                                }
                            }
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    // Also cleared on failure; since next is unchanged, a later scroll asks for
                    // the same page again.
                    isLoading = false
                    anError?.let {
                        Log.w(
                            "Error",
                            "${it.errorBody}\n${it.errorDetail}\n${it.message}"
                        )
                    }
                    // Any failure ends with the progress dialog hidden and a generic warning
                    // shown, while the error details go only to the log.
                    App.hideSwal(sad = sad)
                    App.showConfirmation(
                        "Oops",
                        "Something Went Wrong",
                        type = SweetAlertDialog.WARNING_TYPE,
                        cancel = false,
                        confirm = true
                    ) {

                    }
                }
            })
    }

    fun makeData(json: JSONArray) {
        // The page's rows are added to rechs. A scroll page only tells the adapter that already
        // shows rechs, so earlier rows stay and the list stays where it was; a first load or
        // filter starts a new rechs and gets a new adapter, empty or not.
        for (i in 0..json.length() - 1) rechs.put(json.opt(i))
        if (::adapter.isInitialized && adapter.data === rechs) adapter.notifyDataSetChanged() else {
            adapter = PaymentRequestAdapter(rechs)
            view?.findViewById<RecyclerView>(R.id.history_rv)?.adapter = adapter
        }
    }

    /**
     * Creates the fragment with an empty argument bundle; onCreate takes nothing from it.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
            PaymentRequestHistoryFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
