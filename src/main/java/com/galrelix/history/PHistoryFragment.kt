/*
 * Shows a purchase history list, loaded page by page from the server, with optional from and to
 * date filters and a card detail popup opened on request. onViewCreated starts the first load.
 * Scrolling near the end asks for the page in next, and the filter button asks again for page 1.
 * Every request goes through post, which hides the progress dialog kept in sad. For history
 * replies it updates the title, next and rechs, then hands the rows to makeData. A local broadcast
 * carrying an id makes post fetch card data and open CardDetailFragment; isLoading, next and rechs
 * are shared by all these paths.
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

/**
 * A simple [Fragment] subclass.
 * Use the [PHistoryFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PHistoryFragment : Fragment() {
    /**
     * Set only when a scroll load starts and cleared by every reply or error, so scrolling cannot
     * queue a second page request while one is in flight.
     */
    var isLoading: Boolean=false
    var lastVisibleItem = 0
    /**
     * Progress dialog of the latest request; each new request replaces it, and post's callbacks
     * hide whichever one is stored here.
     */
    lateinit var sad: SweetAlertDialog
    /**
     * Holds history.total from the last history reply.
     */
    var total = 0
    var totalItemCount = 0
    /**
     * Rows from the end at which the next page is asked for: with 20 items and row 16 last
     * visible, 20 <= 16 + 4 triggers a load.
     */
    var visibleThreshold=4
    /**
     * Page to ask for next; post sets it from next_page_url, and 0 means no further pages, which
     * stops scroll loading.
     */
    var next = 1
    /**
     * All purchases loaded so far; a first load or filter replaces it with a new list instead of
     * appending.
     */
    var rechs = arrayListOf<Purchase>()
    lateinit var adapter: PHAdapter

    /**
     * Listens for local broadcasts with action "id_receiver"; only intents carrying an "id" extra
     * start a request, sent with key "data" so post opens the card detail.
     */
    val id_receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null)
                if (intent.hasExtra("id")) {
                    // The request is passed as a block to App.showProgress, and the dialog it
                    // returns is kept in sad for post to hide.
                    sad = App.showProgress(
                        "Please wait..",
                        "getting card info"
                    ) {
                        post(
                            "card/card_data?id=${intent.getStringExtra("id")}",
                            "data"
                        )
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
        val history_rv = requireView().findViewById<RecyclerView>(R.id.history_rv)
        val from = requireView().findViewById<TextInputEditText>(R.id.from)
        val to = requireView().findViewById<TextInputEditText>(R.id.to)
        val filter = requireView().findViewById<View>(R.id.filter)
        history_rv.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        from.setOnClickListener {
            pickDate(from)
        }
        to.setOnClickListener {
            pickDate(to)
        }
        // The cast holds because a LinearLayoutManager was set on history_rv just above.
        val linearLayoutManager = history_rv.layoutManager as LinearLayoutManager
        history_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = linearLayoutManager.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                Log.w("DEBB", "$totalItemCount $lastVisibleItem $isLoading $visibleThreshold")
                // next > 0 stops requests once the last page is known, and isLoading blocks
                // repeats while a page is pending.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && next > 0) {
                    sad = App.showProgress(
                        "Please wait",
                        "while loading data"
                    ) {
                        // Sends whatever the date fields hold, and first stays false so the page
                        // is appended to rechs.
                        post("card/txn/purchase?from=${from.text}&to=${to.text}&page=${next}","history")
                    }

                    // Set after the request is handed off, so later scroll events see it until the
                    // reply or error clears it.
                    isLoading = true
                }
            }
        })
        // Filtering restarts from page 1 with first = true, so the filtered rows replace the
        // current list.
        filter.setOnClickListener {
            sad = App.showProgress("Please wait", "while loading data") {
                post("card/txn/purchase?from=${from.text}&to=${to.text}&page=1","history",true)
            }
        }
        // The first load sends no dates or page; the reply's next_page_url then sets next for
        // scrolling.
        sad = App.showProgress("Please wait", "while loading data") {
            post("card/txn/purchase", "history",true)
        }


        // Registered each time the view is made; onDestroyView and onDestroy both unregister it.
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
     * Opens a date dialog preset to today and writes the picked date into target. Calendar months
     * count from 0, so a pickedMonth of 2 is written as 3.
     */
    fun pickDate(target: TextInputEditText) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Writes the chosen date as day-month-year
        val listener = DatePickerDialog.OnDateSetListener { _, pickedYear, pickedMonth, pickedDay ->
            target.setText("$pickedDay-${pickedMonth + 1}-$pickedYear")
        }
        // context!! needs the fragment attached, which holds while its date fields can be clicked.
        DatePickerDialog(context!!, R.style.DialogTheme, listener, year, month, day).show()
    }

    companion object {

        /**
         * Arguments are set to an empty Bundle, so onCreate's arguments block always finds a
         * bundle with nothing in it.
         */
        @JvmStatic
        fun newInstance() =
            PHistoryFragment().apply {
                arguments = Bundle().apply {

                }
            }

    }

    /**
     * Sends a GET to BASE_URL plus url with the user's token header. key picks the handling
     * ("history" fills the list, "data" opens card detail), and first makes a history reply
     * replace the list instead of extending it.
     */
    fun post(url:String,key:String,first:Boolean=false){
        AndroidNetworking.get(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", "$response")
                    // Cleared before the null check, so even an empty reply lets scrolling ask for
                    // pages again.
                    isLoading = false
                    response?.let {
                        App.hideSwal(sad = sad)
                        // A reply flagged error is shown as a dialog using its status and
                        // description, with FAILURE when status is absent.
                        if (it.optBoolean("error", false)) {
                            App.showConfirmation(
                                it.optString(
                                    "status",
                                    "FAILURE"
                                ),
                                it.optString("description"),
                                App.getAlertType(it.optString("status", "FAILURE")),
                                cancel = false,
                                confirm = true,
                                func = {

                                }
                            )
                        } else {
                            if (it.optString("status") == "SUCCESS"){
                                if (key=="history"){
                                    // The profit figure depends on role: "1" uses my_earn, "2"
                                    // u_earn, "4" dist_earn and "5" sub_dist_earn; any other role
                                    // leaves the title unchanged.
                                    when(App.user()?.role){
                                        "1"->{
                                            view?.findViewById<TextView>(R.id.title)?.text="Total: ${response.optString("success")} | Count: ${response.optString("success_count")} | Profit: ${response.optString("my_earn")}"
                                        }
                                        "2"->{
                                            view?.findViewById<TextView>(R.id.title)?.text="Total: ${response.optString("success")} | Count: ${response.optString("success_count")} | Profit: ${response.optString("u_earn")}"
                                        }
                                        "4"->{
                                            view?.findViewById<TextView>(R.id.title)?.text="Total: ${response.optString("success")} | Count: ${response.optString("success_count")} | Profit: ${response.optString("dist_earn")}"
                                        }
                                        "5"->{
                                            view?.findViewById<TextView>(R.id.title)?.text="Total: ${response.optString("success")} | Count: ${response.optString("success_count")} | Profit: ${response.optString("sub_dist_earn")}"
                                        }
                                    }
                                    total = it.optJSONObject("history").optInt("total")
                                    // A url ending in page=3 gives next = 3; a JSON null comes
                                    // through optString as the text null, which sets next to 0.
                                    val nextPage =it.optJSONObject("history").optString("next_page_url","")
                                    // The page number sits at the end of the next page url
                                    if (nextPage!="null") next = nextPage.takeLastWhile { c -> c.isDigit() }.toInt() else next=0
                                    Log.w("NEXT","${next} ")
                                    // Replacing rechs before makeData lets makeData see a list the
                                    // adapter does not hold, so it builds a new adapter.
                                    if (first)
                                        rechs= arrayListOf()
                                    makeData(it.optJSONObject("history").optJSONArray("data"))
                                }
                            }
                            else App.showConfirmation(
                                it.optString("status"),
                                it.optString("description"), App.getAlertType(it.optString("status")), cancel = false, confirm = true, func = {

                                }
                            )
                            // Runs for card data replies whose "cards" field is present and not
                            // null; the whole reply and its cards array are passed as text.
                            if (key=="data"&&!it.isNull("cards")){
                                val detail = CardDetailFragment.newInstance(
                                    "$response",
                                    "${response.optJSONArray("cards")}",
                                    response.optString("name"),
                                    response.optString("rate"),
                                    response.optString("type"),
                                    response.optString("icon"),
                                    response.optString("desc"),
                                    response.optString("opcode"),
                                    response.optString("user"),
                                    response.optString("date"),
                                    response.optString("time"),
                                    false)
                                // If the fragment manager is gone, this returns from onResponse
                                // without showing the detail.
                                detail.show(this@PHistoryFragment.fragmentManager?:return,"detail")
                            }
                        }

                    }

                }
                // Any network or parse failure clears isLoading, hides the progress dialog and
                // shows a general warning.
                override fun onError(anError: ANError?) {
                    anError?.let {
                        Log.w("Error", "${it.errorBody}\n${it.errorDetail}\n${it.message}")
                    }
                    isLoading = false
                    App.hideSwal(sad = sad)
                    App.showConfirmation(
                        "Oops",
                        "Something Went Wrong",
                        SweetAlertDialog.WARNING_TYPE,
                        cancel = false,
                        confirm = true,
                        fun(){

                        })
                }
            })
    }
    /**
     * Turns each object in json into a Purchase through its JSON text and appends it to rechs.
     */
    fun makeData(json:JSONArray){
        // An empty array gives the range 0..-1, so nothing is added but the adapter is still
        // refreshed or built.
        for (i in 0..(json.length()-1)){
            rechs.add(Gson().fromJson("${json.optJSONObject(i)}",Purchase::class.java))
        }
        // A scroll page only tells the adapter that already shows rechs, so the list stays where
        // it was; a first load or filter starts a new rechs and gets a new adapter, empty or not.
        if (::adapter.isInitialized && adapter.data === rechs) adapter.notifyDataSetChanged() else {
            adapter= PHAdapter(rechs)
            view?.findViewById<RecyclerView>(R.id.history_rv)?.adapter=adapter
        }

    }
}
