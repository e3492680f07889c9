/*
 * Shows a paged list of purchase transactions from card/txn/purchase, with from and to date
 * filters and a card detail popup. onViewCreated wires up the date pickers, a scroll listener and
 * the filter button. It also starts the first load and registers a local broadcast receiver. Each
 * of these paths shows a progress dialog whose callback calls post. post routes each reply by its
 * key: "history" replies update the title summary, the next page number and the shared rechs list
 * through makeData, while "data" replies open a CardDetailFragment. The fields isLoading, next and
 * sad are shared by these callbacks, so a scroll-triggered page request is made only when none is
 * pending and a further page exists.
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
import android.widget.DatePicker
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
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.cards.CardDetailFragment
import com.galrelix.pojos.Purchase
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class EHistoryFragment : Fragment() {
    /**
     * Replaced in makeData whenever rechs is a new list; otherwise it is only notified of changes.
     */
    lateinit var adapter: EHAdapter
    /**
     * Set to true after a scroll starts a page request and back to false in both onResponse and
     * onError, so the scroll listener does not start another page meanwhile.
     */
    var isLoading = false
    var lastVisibleItem: Int = 0
    /**
     * Holds the progress dialog shown most recently; post hides whichever dialog this points to
     * when its reply arrives.
     */
    lateinit var sad: SweetAlertDialog
    var total = 0
    var totalItemCount: Int = 0
    /**
     * Page to ask for next. It starts at 1, is set from next_page_url, and becomes 0 once the
     * server reports no further page, which stops scroll loading.
     */
    var next=1
    /**
     * All purchases shown so far. Scroll pages append to it, and a first load or a filter swaps in
     * a fresh list.
     */
    var rechs= ArrayList<Purchase>()
    /**
     * How many items from the end of the list the next page is requested.
     */
    var visibleThreshold = 4

    // Opens the card details when a card id is broadcast
    val id_receiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only intents carrying an "id" extra act. The id goes into a card/card_data request with
        // key "data", whose reply post turns into a CardDetailFragment.
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                if (it.hasExtra("id")) {
                    sad = App.showProgress(
                            "Please wait..",
                            "getting card info"
                    ) { post("card/card_data?id=${it.getStringExtra("id")}", "data") }
                }
            }
        }
    }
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
        return inflater.inflate(R.layout.fragment_phistory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager must be set here, before the cast to LinearLayoutManager further
        // down; a RecyclerView without one would make that cast fail.
        requireView().findViewById<RecyclerView>(R.id.history_rv).let {
            it.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // Both date fields open a picker instead of being typed into, and the text they get is
        // sent unchanged as the from and to query values.
        requireView().findViewById<TextInputEditText>(R.id.from).let {
            it.setOnClickListener {
                pickDate(requireView().findViewById(R.id.from))
            }
        }

        requireView().findViewById<TextInputEditText>(R.id.to).let {
            it.setOnClickListener {
                pickDate(requireView().findViewById(R.id.to))
            }
        }

        val linearLayoutManager=requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.history_rv).apply {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Recomputed on every scroll event. With 10 items and the last visible at
                    // position 6, 10 <= 6 + 4 holds and a page is requested; at position 5 it does
                    // not.
                    totalItemCount = linearLayoutManager.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    Log.w("DEBB","${totalItemCount} ${lastVisibleItem} ${isLoading} ${visibleThreshold}")
                    // Load the next page when the end of the list comes near
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        // A next of 0 means the last reply had no next page, so scrolling to the
                        // end asks for nothing more.
                        if (next>0) {
                            sad = App.showProgress(
                                "Please wait",
                                "while loading data"
                            ) {
                                // Page requests carry the current from and to text and leave first
                                // false, so the reply is appended to rechs.
                                post("card/txn/purchase?from=${
                                    requireView().findViewById<TextInputEditText>(R.id.from).text
                                }&to=${
                                    requireView().findViewById<TextInputEditText>(
                                        R.id.to
                                    ).text
                                }&page=$next", "history")
                            }
                            // Set right after the dialog is shown, so later scroll events skip
                            // loading until post's reply or error resets it.
                            isLoading=true
                        }
                    }
                }
            })
        }
        requireView().findViewById<AppCompatButton>(R.id.filter).let {
            it.setOnClickListener {
                // Always asks for page 1 with first set to true, even while a scroll page is
                // pending, so the reply replaces rechs and makeData builds a new adapter.
                sad = App.showProgress(
                    "Please wait",
                    "while loading data"
                ) {
                    post("card/txn/purchase?from=${
                        requireView().findViewById<TextInputEditText>(R.id.from).text
                    }&to=${
                        requireView().findViewById<TextInputEditText>(
                            R.id.to
                        ).text
                    }&page=1", "history", true)
                }
            }
        }
        // The first load sends no dates or page number and is also marked first.
        sad = App.showProgress(
            "Please wait",
            "while loading data"
        ) { post("card/txn/purchase", "history", true) }
        // Registered on each view creation and removed in onDestroyView, so card ids are handled
        // only while the view exists.
        context?.let {
            LocalBroadcastManager.getInstance(it)
                    .registerReceiver(id_receiver, IntentFilter("id_receiver"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let {
            LocalBroadcastManager.getInstance(it)
                    .unregisterReceiver(id_receiver)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.let {
            LocalBroadcastManager.getInstance(it)
                    .unregisterReceiver(id_receiver)
        }
    }


    /**
     * Opens a date dialog set to today and writes the picked date into target as day-month-year
     * without zero padding. Month is zero-based, so January is written as 1.
     */
    fun pickDate(target: TextInputEditText) {
        val c: Calendar = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val dpd = DatePickerDialog(context!!, R.style.DialogTheme, { view: DatePicker, Year: Int, Month: Int, Day: Int ->
            target.setText("$Day-${Month + 1}-$Year")
        }, year, month, day)

        dpd.show()
    }
    /**
     * Sends a GET to BASE_URL plus url with the user's token header and routes the JSON reply by
     * key: "history" fills the list and "data" opens card details. first matters only for history,
     * where it discards the rows loaded so far.
     */
    fun post(url: String, key: String, first: Boolean = false) {
        AndroidNetworking.get(com.galrelix.helper.Constants.BASE_URL + url).addHeaders(
            "token",
            App.user()?.tocken
        ).build().getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                // Cleared for any reply, even a failed one, so scrolling can request again.
                isLoading = false
                Log.w("Response", "$response")
                response?.let {
                    App.hideSwal(sad = sad)
                    // A reply with error set to true shows its status and description, with
                    // "FAILURE" used when status is absent.
                    if (it.optBoolean("error", false)) {
                        App.showConfirmation(
                                it.optString("status", "FAILURE"),
                                    it.optString("description"),
                                App.getAlertType(
                                    it.optString(
                                        "status",
                                        "FAILURE"
                                    )
                                ), false, true, { }
                            )
                        } else {
                            if (it.optString("status") == "SUCCESS") {
                                if (key == "history") {
                                    // The title summary picks the earnings field by role: my_earn
                                    // for 1, u_earn for 2, dist_earn for 4 and sub_dist_earn for
                                    // 5. Any other role leaves the title as it was.
                                    when (App.user()?.role) {
                                        "1" -> {
                                            view?.findViewById<TextView>(R.id.title)
                                                ?.setText("Total: ${it.optString("success")} | Count: ${it.optString("success_count")} | Profit: ${it.optString("my_earn")}")
                                        }
                                        "2" -> {
                                            view?.findViewById<TextView>(R.id.title)
                                                ?.setText("Total: ${it.optString("success")} | Count: ${it.optString("success_count")} | Profit: ${it.optString("u_earn")}")
                                        }
                                        "4" -> {
                                            view?.findViewById<TextView>(R.id.title)
                                                ?.setText("Total: ${it.optString("success")} | Count: ${it.optString("success_count")} | Profit: ${it.optString("dist_earn")}")

                                        }
                                        "5" -> {
                                            view?.findViewById<TextView>(R.id.title)
                                                ?.setText("Total: ${it.optString("success")} | Count: ${it.optString("success_count")} | Profit: ${it.optString("sub_dist_earn")}")
                                        }
                                    }
                                    total = it.optJSONObject("history").optInt("total")
                                    // The next page number is what follows the last '=' of next_page_url
                                    val nextPage=it.optJSONObject("history").optString("next_page_url","")
                                    // Example: a next_page_url ending in "?page=3" gives next = 3,
                                    // while a JSON null url reads back as the text "null" and sets
                                    // next to 0.
                                    if (nextPage!="null") {
                                        next = nextPage.substringAfterLast("=").toInt()
                                    } else  next = 0

                                    Log.w("NEXT","$next ")
                                    // Must happen before makeData so a filter or first load starts
                                    // a fresh list, which in turn makes makeData create a new
                                    // adapter.
                                    if (first) {
                                        rechs = ArrayList()
                                    }

                                    makeData(it.optJSONObject("history").optJSONArray("data"))
                                }
                            } else {
                                // A reply whose error flag is false but whose status is not
                                // SUCCESS still shows its status and description.
                                App.showConfirmation(
                                    it.optString("status"),
                                    it.optString("description"),
                                    App.getAlertType(it.optString("status")), false, true, { }
                                )
                            }
                            // This runs only for a SUCCESS status; any other was shown above.
                            if (key == "data" && it.optString("status") == "SUCCESS") {
                                val cards =
                                    it.optJSONArray("cards").toString()
                                val name =
                                    it.optString("name")
                                val rate =
                                    it.optString("rate")
                                val type =
                                    it.optString("type")
                                // Only cards, name, rate and type come from the reply; the other
                                // arguments are passed as empty strings or false.
                                val detail =CardDetailFragment.newInstance("", cards, name, rate, type,"","","","","","",false)
                                fragmentManager?.let { fm ->
                                    detail.show(
                                        fm,
                                        "detail"
                                    )
                                }
                            }
                        }

                }
            }

            // Any network or parse failure clears isLoading, hides the current dialog and shows a
            // generic warning; the error details are only logged.
            override fun onError(anError: ANError?) {
                isLoading = false
                anError?.let {
                    Log.w(
                        "Error",
                        "${it.errorBody}\n${it.errorDetail}\n${
                            it.message
                        }"
                    )
                }
                App.hideSwal(sad = sad)
                App.showConfirmation(
                    "Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true,
                        { }
                )
            }
        })
    }

    /**
     * Each element is turned into a Purchase by Gson and appended to rechs. An empty array adds
     * nothing but still reaches the adapter step, so an empty filter result shows an empty list.
     */
    fun makeData(json:JSONArray){
        if (json.length() - 1 >= 0) {
            for (i in 0..json.length() - 1) {
                rechs.add(Gson().fromJson(json.optJSONObject(i).toString(), Purchase::class.java))
            }
        }
        // A scroll page only tells the adapter that already shows rechs, so the list stays where
        // it was; a first load or filter starts a new rechs and gets a new adapter, empty or not.
        if (::adapter.isInitialized && adapter.data === rechs) adapter.notifyDataSetChanged() else {
            adapter= EHAdapter(rechs)
            view?.findViewById<RecyclerView>(R.id.history_rv)?.let { it.adapter=adapter }
        }
    }
    companion object {
        /**
         * Creates the fragment with an empty arguments bundle; onCreate reads nothing from it.
         */
        @JvmStatic
        fun newInstance() = EHistoryFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }
}
