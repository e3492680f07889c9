/*
 * Shows a paged list of dues from the fund/due endpoint, filtered by a from and to date and by a
 * type chosen with two radio buttons. onViewCreated sets up the controls and starts the first
 * load. The filter button reloads from page 1, and the scroll listener asks for page next when the
 * end of the list comes within visibleThreshold rows. Every request goes through post, whose
 * callbacks clear isLoading and close the shared progress dialog sad. A successful history reply
 * updates next and appends parsed Due items to rechs through makeData, and rechs is the list the
 * DHAdapter shows.
 */
package com.galrelix.history

import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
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
import com.galrelix.pojos.Due
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class DHistoryFragment : Fragment() {

    lateinit var root: View
    var isLoading = false
    /**
     * Page number for the next scroll load, taken from the reply's next_page_url; 0 means there is
     * no further page and stops scroll loads.
     */
    var next = 1
    /**
     * This field and totalItemCount are refreshed on each scroll event from the layout manager and
     * compared in the load check.
     */
    var lastVisibleItem: Int = 0
    var totalItemCount = 0
    /**
     * Progress dialog of the latest request; each new request overwrites it, and post's callbacks
     * close whichever dialog it holds at that moment.
     */
    lateinit var sad: SweetAlertDialog
    lateinit var adapter: DHAdapter
    /**
     * Holds the history total from the last successful history reply.
     */
    var total = 0
    /**
     * Number of rows left below the last visible one at which the next page is fetched.
     */
    var visibleThreshold = 4
    /**
     * Due items loaded so far across pages, with new pages appended at the end.
     */
    var rechs = ArrayList<Due>()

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
        this.root = view
        requireView().findViewById<RadioGroup>(R.id.type_group).visibility = View.VISIBLE
        requireView().findViewById<AppCompatRadioButton>(R.id.credit).text = "User Due +"
        requireView().findViewById<AppCompatRadioButton>(R.id.debit).text = "My Due -"
        val u = App.user()
        // Role "2" starts with debit checked, the same role test that picks type "2" for the first
        // request below; other roles, or no user, start with credit checked.
        if (u?.role?.equals("2") == true) {
            requireView().findViewById<AppCompatRadioButton>(R.id.debit).isChecked = true
        } else {
            requireView().findViewById<AppCompatRadioButton>(R.id.credit).isChecked = true
        }
        requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // Tapping either date field opens a picker that writes the chosen date into that field,
        // whose text is later sent as the from or to value.
        requireView().findViewById<TextInputEditText>(R.id.from).setOnClickListener {
            pickDate(requireView().findViewById<TextInputEditText>(R.id.from))
        }
        requireView().findViewById<TextInputEditText>(R.id.to).setOnClickListener {
            pickDate(requireView().findViewById<TextInputEditText>(R.id.to))
        }
        val linearLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.history_rv)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = linearLayoutManager.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    Log.w("DEBB", "${totalItemCount} ${lastVisibleItem} ${isLoading} ${visibleThreshold}")
                    // Loads when no request is pending, the last visible row is within
                    // visibleThreshold of the end, and a next page exists; with 20 items and row
                    // 16 visible, 20 <= 16 + 4 holds, so page next is fetched.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && next > 0) {
                        sad = App.showProgress("Please wait", "while loading data") {
                            post(
                                url() + "?from=${requireView().findViewById<TextInputEditText>(
                                    R.id.from
                                ).text}&to=${requireView().findViewById<TextInputEditText>(R.id.to).text}&page=${next}&type=${dueType()}",
                                "history"
                            )
                        }
                        // Blocks further scroll loads until post's onResponse or onError clears
                        // the flag.
                        isLoading = true
                    }
                }
            })
        // Filter reloads page 1 with the current dates and type, and first = true drops the rows
        // loaded before.
        requireView().findViewById<AppCompatButton>(R.id.filter).setOnClickListener {
            sad =
                App.showProgress("Please wait", "while loading data") {
                    post(
                        url() + "?from=${requireView().findViewById<TextInputEditText>(
                            R.id.from
                        ).text}&to=${requireView().findViewById<TextInputEditText>(R.id.to).text}&page=1&type=${dueType()}",
                        "history",
                        true
                    )
                }
        }
        // The first load sends only the type, chosen by role, with no dates or page, and first =
        // true starts rechs fresh.
        sad =
            App.showProgress("Please wait", "while loading data") {
                post(
                    url() + "?type=${if (App.user()?.role?.equals("2") == true) "2" else "1"}",
                    "history",
                    true
                )
            }
    }

    /**
     * Returns the tag of the checked radio button as the type query value; it needs a checked
     * button, which onViewCreated sets before any request.
     */
    public fun dueType(): String {
        return root.findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.type_group).checkedRadioButtonId).tag.toString()
    }

    fun pickDate(target: TextInputEditText) {
        val cal = Calendar.getInstance()
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH)
        val d = cal.get(Calendar.DAY_OF_MONTH)
        // Opens on today's date; Calendar months count from 0, so the listener adds 1 and writes
        // day-month-year, e.g. 7-1-<year> for day 7 of the first month.
        val datePicker = DatePickerDialog(requireContext(), R.style.DialogTheme,
            { dp, year, month, dayOfMonth ->
                target.setText("$dayOfMonth-${month+1}-$year")
            },
            y, m, d)
        datePicker.show()
    }

    /**
     * Sends a GET to BASE_URL plus url with the user's token header; key picks how a successful
     * reply is used, and first tells the history branch to discard earlier rows.
     */
    fun post(url: String, key: String, first: Boolean = false) {
        AndroidNetworking.get(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // Cleared for any reply, so the next scroll can ask for a further page.
                    isLoading = false
                    Log.w("URL", com.galrelix.helper.Constants.BASE_URL + url)
                    Log.w("Response", "$response")
                    if (response != null) {
                        App.hideSwal(sad = sad)
                        // A reply with error set to true only shows its status and description;
                        // neither branch below runs.
                        if (response.optBoolean("error", false)) {
                            App.showConfirmation(
                                response.optString("status", "FAILURE"),
                                response.optString("description"),
                                App.getAlertType(response.optString("status", "FAILURE")),
                                cancel = false,
                                confirm = true,
                                func = {}
                            )
                        } else {
                            // Any status other than SUCCESS shows a dialog with that status and
                            // description instead of updating the list.
                            if (response.optString("status") == "SUCCESS") {
                                when (key) {
                                    "history" -> {
                                        view?.findViewById<TextView>(R.id.title)
                                            ?.text =
                                            "Total: ${response.optString("total")}"
                                        total =
                                            response.optJSONObject("history").optInt("total")
                                        val nextPage =
                                            response.optJSONObject("history")
                                                .optString("next_page_url", "")
                                        // next_page_url ends in the page number, so the text after
                                        // the last "=" is parsed, e.g. "...?page=3" gives 3; the
                                        // text "null" sets next to 0 and ends scroll loading.
                                        if (nextPage != "null")
                                            next =
                                                Integer.parseInt(nextPage.substringAfterLast("="))
                                        else
                                            next = 0
                                        Log.w("NEXT", "${next} ")
                                        if (first) {
                                            rechs = ArrayList()
                                        }
                                        makeData(
                                            response.optJSONObject("history")
                                                .optJSONArray("data")
                                        )
                                    }
                                }
                            } else {
                                App.showConfirmation(
                                    response.optString("status"),
                                    response.optString("description"),
                                    App.getAlertType(response.optString("status")),
                                    cancel = false,
                                    confirm = true,
                                    func = {}
                                )
                            }
                            // The data branch runs for any reply without the error flag, whatever
                            // its status, and opens a card detail dialog built from the reply's
                            // cards, name, rate and type.
                            when (key) {
                                "data" -> {
                                    val card = response.optJSONArray("cards").toString()
                                    val name = response.optString("name")
                                    val rate = response.optString("rate")
                                    val type = response.optString("type")
                                    val detail =
                                        CardDetailFragment.newInstance("", card, name, rate, type, "", "", "", "", "", "", false)
                                    fragmentManager?.let {
                                        detail.show(it, "detail") }
                                }
                            }
                        }
                    }
                }

                // Clearing the flag on failure lets a later scroll try the same page again, since
                // next is left unchanged.
                override fun onError(anError: ANError?) {
                    isLoading = false
                    if (anError != null) {
                        Log.w(
                            "Error",
                            "${anError.errorBody}\n${anError.errorDetail}\n${anError.message}"
                        )
                    }
                    // Network or parse failures close the progress dialog and show a generic
                    // warning.
                    App.hideSwal(sad = sad)
                    App.showConfirmation(
                        "Oops",
                        "Something Went Wrong",
                        SweetAlertDialog.WARNING_TYPE,
                        cancel = false,
                        confirm = true,
                        func = {}
                    )
                }
            })
    }


    fun makeData(json: JSONArray) {
        // When the array is empty the range 0..-1 has no steps, and only the adapter step runs.
        for (i in 0..(json.length() - 1)) {
            // Each object is turned back into JSON text and parsed by Gson into a Due, then
            // appended after the rows of earlier pages.
            rechs.add(Gson().fromJson(json.optJSONObject(i).toString(), Due::class.java))
        }
        // A scroll page only tells the adapter that already shows rechs, so the list stays where
        // it was; a first load or filter starts a new rechs and gets a new adapter.
        if (::adapter.isInitialized && adapter.data === rechs) adapter.notifyDataSetChanged() else {
            adapter = DHAdapter(rechs)
            view?.findViewById<RecyclerView>(R.id.history_rv)?.adapter = adapter
        }
    }

    /**
     * Relative endpoint path; post puts BASE_URL in front of it and callers add the query string.
     */
    fun url(): String {
        return "fund/due"
    }


    companion object {

        /**
         * Creates the fragment with an empty arguments bundle, and onCreate reads nothing from it.
         */
        @JvmStatic
        fun newInstance() =
            DHistoryFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
