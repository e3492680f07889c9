/*
 * Shows a paged list of disputes fetched by GET from BASE_URL plus a "dispute/" query, sent with
 * the user's token header. The first page loads when the view is created. The filter button
 * reloads page 1 with the chosen from/to dates, and scrolling near the end asks for page `next`.
 * Every reply goes through post's listener, which updates the status counts, reads the next page
 * number and passes the rows to makeData, which builds or refreshes the adapter. isLoading, next,
 * sad and rechs are shared by the scroll listener and the reply handlers, and a local broadcast
 * carrying an "id" opens that dispute's detail screen.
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
import com.galrelix.history.dispute.DisputeDetailFragment
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class DisputeHistoryFragment : Fragment() {
    /**
     * Rows gathered across pages; a reply with first set replaces it, so a first-load reply must
     * arrive before any scroll page is appended.
     */
    lateinit var rechs : JSONArray
    lateinit var sad : SweetAlertDialog
    lateinit var adapter : DisputeAdapter
    /**
     * Set while a scroll-triggered page is in flight so further scroll events don't request it
     * again; both reply paths clear it.
     */
    var isLoading = false
    var lastVisibleItem = 0
    var totalItemCount = 0
    /**
     * Page number the next scroll load asks for; 0 means the last reply had no next page, and
     * scroll loading stops.
     */
    var next = 1 ;
    /**
     * Rows left below the last visible one at which the next page is fetched.
     */
    var visibleThreshold = 4
    var total = 0
    /**
     * Only intents that carry an "id" extra open the detail fragment; other broadcasts on this
     * action are ignored.
     */
    val purchaseIdReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent!=null) {
                if(intent.hasExtra("id")){
                    App.replaceFragment(DisputeDetailFragment.newInstance(intent.getStringExtra("id").toString()))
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
        requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)

        // Both date fields take their value from a date picker on tap rather than from typing.
        requireView().findViewById<TextInputEditText>(R.id.from).setOnClickListener {
            pickDate( requireView().findViewById<TextInputEditText>(R.id.from))
        }
        requireView().findViewById<TextInputEditText>(R.id.to).setOnClickListener {
            pickDate( requireView().findViewById<TextInputEditText>(R.id.to))
        }
        requireView().findViewById<FloatingActionButton>(R.id.add_new_fab).visibility = View.GONE

        requireView().findViewById<RecyclerView>(R.id.history_rv).apply {
            val linearLayoutManager = layoutManager as LinearLayoutManager
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = linearLayoutManager.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    Log.w("DEBB",totalItemCount.toString() +" "+ lastVisibleItem + " " + isLoading + " " + visibleThreshold)
                    // Loads when idle, near the end and more pages exist: with 20 items, last
                    // visible position 16 and threshold 4, 20 <= 20 triggers a fetch of page
                    // `next`.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && next>0) {
                        sad = App.showProgress("Please wait", "while loading data") {
                            // Uses the current text of both date fields, so a scroll page keeps
                            // whatever filter is typed there; empty fields send empty from/to
                            // values.
                            this@DisputeHistoryFragment.post("dispute/?from=${requireView().findViewById<TextInputEditText>(R.id.from).text}&to=${requireView().findViewById<TextInputEditText>(R.id.to).text}&page=${next}", "history")
                        }
                        isLoading = true
                    }
                }
            })
        }

        requireView().findViewById<AppCompatButton>(R.id.filter).setOnClickListener {
            sad = App.showProgress("Please wait", "while loading data") {
                // first is true, so the reply starts a new row list and adapter instead of
                // appending to the old pages.
                post("dispute/?from=${requireView().findViewById<TextInputEditText>(R.id.from).text}&to=${requireView().findViewById<TextInputEditText>(R.id.to).text}&page=1", "history", true)
            }
        }
        // Initial load has no date or page parameters and also passes first, which creates rechs
        // before any scroll load can append to it.
        sad = App.showProgress("Please wait", "while loading data") {
            post("dispute/", "history",true)
        }

        // The receiver is unregistered in both onDestroyView and onDestroy.
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(purchaseIdReceiver,
            IntentFilter("dispute_pid_receiver")
        ) }
    }

    companion object {
        @JvmStatic

        fun newInstance() =
            DisputeHistoryFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(purchaseIdReceiver) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(purchaseIdReceiver) }
    }

    /**
     * The picker opens on today's date. The chosen date is written as day-month-year without zero
     * padding, and monthOfYear is 0-based, so day 5 with monthOfYear 2 becomes "5-3-" followed by
     * the year.
     */
    fun pickDate(target: TextInputEditText) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val dpd = DatePickerDialog(requireContext(), R.style.DialogTheme, { view, year, monthOfYear, dayOfMonth ->

            // Display Selected date in textbox
            target.setText("$dayOfMonth-${monthOfYear+1}-${year}")

        }, year, month, day)

        dpd.show()
    }


    /**
     * key picks how a successful reply is used, and only "history" is handled; first tells that
     * handler to discard rows already gathered.
     */
    fun post(url : String, key :String, first : Boolean = false) {
        AndroidNetworking.get(com.galrelix.helper.Constants.BASE_URL + url).addHeaders("token",App.user()?.tocken).build().getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                // Cleared for any reply, so the next scroll can ask for a further page.
                isLoading = false
                Log.w("Response", response.toString())

                if (response != null) {
                    App.hideSwal(false, sad)
                    // A reply flagged as error shows its status and description, and the dialog's
                    // action logs the user out.
                    if (response.optBoolean("error", false)) {
                        App.showConfirmation(
                            response.optString("status", "FAILURE"),
                            response.optString("description"),
                            App.getAlertType(response.optString("status", "FAILURE")),
                            false,true
                        ) { App.logout() }
                    } else if (response.optString("status") == "SUCCESS"){
                        when (key){
                            "history" -> {
                                // Missing counts show as 0 in the header.
                                view?.findViewById<TextView>(R.id.title)?.setText("Opened: " + response.optInt("open",0)+ " | Closed: " + response.optInt("closed",0) +" | Processing: " + response.optInt("processing",0))
                                total = response.optJSONObject("history").optInt("total")
                                var nextPage = response.optJSONObject("history").optString("next_page_url","")
                                // A next_page_url ending in "page=3" sets next to 3. A JSON null
                                // URL comes back from optString as the text "null" and sets next
                                // to 0, which ends scroll loading.
                                if (nextPage != "null") next = nextPage.substringAfterLast("=").toInt() else next = 0

                                Log.w("NEXT", "$next ")

                                // Starts a fresh row list, so makeData sees a new array and
                                // attaches a new adapter.
                                if(first)rechs = JSONArray()
                                this@DisputeHistoryFragment.makeData(response.optJSONObject("history").optJSONArray("data"))
                            }
                        }

                    }else{
                        // Any status other than SUCCESS, without the error flag, is only shown to
                        // the user; its dialog action does nothing.
                        App.showConfirmation( response.optString("status"),
                            response.optString("description"),
                            App.getAlertType((response.optString("status"))),
                            false,true
                        ) {
                        }
                    }
                }
            }

            // A failed request also clears isLoading and closes the progress dialog, so a later
            // scroll can retry the same page because next is unchanged.
            override fun onError(anError: ANError?) {
                isLoading = false
                if(anError!=null) Log.w("Error", "${anError.errorBody}\n${anError.errorDetail}\n${anError.message}")
                App.hideSwal(false, sad)
                App.showConfirmation("Oops","Something Went Wrong",SweetAlertDialog.WARNING_TYPE,false,true) {

                }
            }
        })
    }

    fun makeData(json : JSONArray) {
        // The page's rows are added to rechs. A scroll page only tells the adapter that already
        // shows rechs, so earlier rows stay and the list stays where it was; a first load or
        // filter starts a new rechs and gets a new adapter, empty or not.
        for (i in 0..json.length() - 1) rechs.put(json.opt(i))
        if (::adapter.isInitialized && adapter.data === rechs) adapter.notifyDataSetChanged() else {
            adapter = DisputeAdapter(rechs)
            view?.findViewById<RecyclerView>(R.id.history_rv)?.adapter = adapter
        }

    }
}
