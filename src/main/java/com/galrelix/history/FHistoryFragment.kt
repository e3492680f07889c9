/*
 * Fetches pages of fund history from the server and lists them through FHAdapter; the type_group
 * radio buttons choose transferred or received funds. onViewCreated wires up date pickers for the
 * from and to fields, a scroll listener that asks for the next page near the end of the list, and
 * a filter button that reloads from page 1, then starts the first load. post sends a GET with the
 * user's token, and on a SUCCESS "history" reply it records the next page number and passes the
 * rows to makeData, which adds them to rechs and refreshes or replaces the adapter. The scroll
 * listener and the reply callbacks share isLoading, next, rechs and the progress dialog held in
 * sad.
 */
package com.galrelix.history

import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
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
import com.galrelix.pojos.Fund
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar

/**
 * Use the [FHistoryFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FHistoryFragment : Fragment() {

    /**
     * A page is requested once the last visible row is within this many rows of the end; with 20
     * rows, that happens when position 16 is visible, since 20 <= 16 + 4.
     */
    var visibleThreshold = 4
    /**
     * All rows loaded so far across pages; a first load or filter swaps in a new list, and
     * makeData appends to it.
     */
    var rechs = ArrayList<Fund>()

    var total = 0
    var lastVisibleItem = 0
    var totalItemCount = 0
    /**
     * Set when a scroll asks for a page and cleared by onResponse or onError, so scrolling sends
     * only one page request at a time.
     */
    var isLoading = false

    lateinit var sad: SweetAlertDialog
    lateinit var adapter: FHAdapter
    /**
     * Page to fetch on the next scroll. It comes from next_page_url in each reply, and 0 means
     * there are no more pages, which stops scroll loading.
     */
    var next = 1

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

    /**
     * The debit button gives "fund/transferred", and any other checked id, including none, gives
     * "fund/received"; the path is appended to BASE_URL in post.
     */
    fun url(): String {
        return if (requireView().findViewById<RadioGroup>(R.id.type_group).checkedRadioButtonId == com.galrelix.milomart.R.id.debit) {
            "fund/transferred"
        } else {
            "fund/received"
        }
    }

    /**
     * The opposite test to url(), so it is true exactly when url() gives "fund/received".
     */
    fun isCredit(): Boolean {
        return requireView().findViewById<RadioGroup>(R.id.type_group).checkedRadioButtonId != com.galrelix.milomart.R.id.debit
    }

    fun pickDate(target: TextInputEditText) {

        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // The dialog opens on today and writes the date as day-month-year without zero padding;
        // the month comes 0-based, hence the +1, so day 5 of month index 2 becomes "5-3-" followed
        // by the year.
        val dpd = DatePickerDialog(requireContext(), R.style.DialogTheme, { view, year, monthOfYear, dayOfMonth ->

            target.setText("$dayOfMonth-${monthOfYear + 1}-$year")
            // Display Selected date in textbox

        }, year, month, day)

        dpd.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RadioGroup>(R.id.type_group).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
        requireView().findViewById<TextInputEditText>(R.id.from).setOnClickListener {
            pickDate(requireView().findViewById<TextInputEditText>(R.id.from))
        }
        requireView().findViewById<TextInputEditText>(R.id.to).setOnClickListener {
            pickDate(requireView().findViewById<TextInputEditText>(R.id.to))
        }
        // This cast relies on the LinearLayoutManager set a few lines above.
        val linearLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.history_rv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = linearLayoutManager.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                Log.w(
                    "DEBB",
                    "$totalItemCount $lastVisibleItem $isLoading $visibleThreshold"
                )
                // Loads only when no request is pending, the end is near, and a next page exists.
                // The request carries the current from and to text and page=next without first, so
                // the rows are appended.
                if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold && this@FHistoryFragment.next > 0) {

                    sad = App.showProgress("Please wait", "while loading data") {
                        post(
                            (url() + "?from=" + requireView().findViewById<TextInputEditText>(R.id.from).text
                                    + "&to=" + requireView().findViewById<TextInputEditText>(R.id.to).text + "&page=" + next),
                            "history"
                        )
                    }

                    // Set after the request starts; scroll events that arrive before the reply
                    // fail the check above.
                    isLoading = true
                }
            }
        })

        // Filtering asks for page 1 with first = true, so the reply starts a new rechs and a new
        // adapter; next is then taken from that reply.
        requireView().findViewById<AppCompatButton>(R.id.filter).setOnClickListener {
            sad = App.showProgress("Please wait", "while loading data") {
                post(
                    (url() + "?from=" + requireView().findViewById<TextInputEditText>(R.id.from).text + "&to="
                            + requireView().findViewById<TextInputEditText>(R.id.to).text + "&page=1"),
                    "history", true
                )
            }
        }

        // The initial load sends no query parameters, and first = true starts the list from empty.
        sad = App.showProgress("Please wait", "while loading data") {
            post(url(), "history", true)
        }
    }

    /**
     * key picks how a successful reply is used: "history" fills the list, while "data" opens a
     * CardDetailFragment. first marks a reload that replaces rechs instead of adding to it.
     */
    fun post(url: String, key: String, first: Boolean = false) {
        AndroidNetworking.get(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", response.toString())
                    response?.let {
                        // The progress dialog is hidden and isLoading cleared only when the
                        // response is non-null.
                        App.hideSwal(false, sad)
                        isLoading = false
                        // A reply with "error": true shows its status and description and leaves
                        // the list unchanged.
                        if (it.optBoolean("error", false)) {
                            App.showConfirmation(
                                it.optString("status", "FAILURE"),
                                it.optString("description"),
                                App.getAlertType(it.optString("status", "FAILURE")),
                                false, true, {}
                            )
                        } else {
                            if (it.optString("status") == "SUCCESS") {
                                // success
                                if (key == "history") {
                                    // The title shows the top-level "total", while the field below
                                    // takes history.total.
                                    view?.findViewById<TextView>(R.id.title)?.text =
                                        "Total: ${it.optString("total")}"
                                    total = it.optJSONObject("history").optInt("total")
                                    // A JSON null next_page_url comes back from optString as
                                    // "null" and sets next to 0. Otherwise the number after the
                                    // last '=' is used, so "...?page=3" gives 3.
                                    if (it.optJSONObject("history").optString(
                                            "next_page_url",
                                            ""
                                        ) != "null"
                                    ) {
                                        // page number is the value after the last '='
                                        it.optJSONObject("history")
                                            .optString("next_page_url", "").substringAfterLast("=").toInt()
                                            .also {
                                                next = it
                                            }

                                    } else {
                                        next = 0
                                    }
                                    Log.w("NEXT", "$next ")
                                    // A new list makes the identity check in makeData fail, so a
                                    // fresh adapter is attached.
                                    if (first) {
                                        rechs = ArrayList()
                                    }
                                    makeData(
                                        it.optJSONObject("history").optJSONArray("data")
                                    )
                                }

                            } else {
                                App.showConfirmation(
                                    it.optString("status"),
                                    it.optString("description"), App.getAlertType(it.optString("status")),
                                    false, true, {}
                                )
                            }
                            // The "data" path reads cards, name, rate and type from the top-level
                            // reply, and returns without showing anything when there is no
                            // fragmentManager.
                            if (key == "data") {

                                CardDetailFragment.newInstance(
                                    "", response.optJSONArray("cards").toString(),
                                    response.optString("name"), response.optString(
                                        "rate"
                                    ), response.optString("type"), "", "", "", "", "", "", false
                                ).show(fragmentManager ?: return, "detail")

                            }
                        }
                    }
                }

                // On a network or parse failure the request is logged, the progress dialog is
                // hidden, and a generic warning is shown; isLoading is cleared so scrolling can
                // try again.
                override fun onError(anError: ANError?) {
                    anError?.let {
                        Log.w("Error", "${it.errorBody}\n${it.errorDetail}\n${it.message}")
                    }
                    App.hideSwal(false, sad)
                    isLoading = false

                    App.showConfirmation(
                        "Oops",
                        "Something Went Wrong",
                        SweetAlertDialog.WARNING_TYPE, false, true,
                        {}
                    )
                }

            })
    }


    fun makeData(json: JSONArray) {
        // Each object in the array becomes a Fund through Gson and is appended; an empty array
        // adds nothing but still refreshes the adapter.
        for (h in 0..json.length() - 1) {
            rechs.add(Gson().fromJson(json.optJSONObject(h).toString(), Fund::class.java))
        }
        // A scroll page only tells the adapter that already shows rechs, so the list stays where
        // it was; a first load or filter starts a new rechs and, while the view is there, gets a
        // new adapter.
        if (::adapter.isInitialized && adapter.data === rechs) adapter.notifyDataSetChanged() else if (view != null) {
            // The new adapter captures the current rechs and the isCredit() result at this moment.
            adapter = FHAdapter(rechs, isCredit())
            requireView().findViewById<RecyclerView>(R.id.history_rv).adapter = adapter
        }
    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         */
        @JvmStatic
        fun newInstance() =
            FHistoryFragment().apply {
                // An empty arguments Bundle; onCreate reads nothing from it.
                arguments = Bundle().apply {
                }
            }
    }
}
