/*
 * Shows a two-column grid of cards fetched from the server for one type and sub-type. newInstance
 * packs type, sub_type and name into the arguments, and onCreate reads them back. Before the first
 * load, onViewCreated wires up the grid, the title and the refresh button. For type "1" it also
 * adds a size selector when BuildConfig.HAS_VOIP_TYPE is true. getCards opens a progress dialog
 * and posts to card/list/{type}/{sub_type}; both response callbacks close that dialog through the
 * shared sad field, then either show an alert or rebuild cards and card_adapter. The inflated
 * root_view is kept, so setup runs only on the first view creation.
 */
package com.galrelix.cards

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.galrelix.BuildConfig
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.dashboard.ItemOffsetDecoration
import com.galrelix.pojos.Card
import org.json.JSONObject

class CardListFragment : Fragment() {

    lateinit var type: String
    lateinit var sub_type: String
    lateinit var name: String
    lateinit var sad: SweetAlertDialog
    lateinit var card_adapter: CardAdapter
    lateinit var item_decor: ItemOffsetDecoration
    /**
     * Each successful load swaps in a new list rather than clearing this one, so an adapter built
     * earlier keeps the list it was given.
     */
    var cards = ArrayList<Card>()
    /**
     * Passed to every CardAdapter built. It stays 0 unless the size selector is shown; then it
     * starts at 2 and afterwards takes the checked button's tag.
     */
    var size = 0
    /**
     * Set once onCreateView finds root_view already inflated, and never reset. From then on
     * onViewCreated skips all setup and the automatic load, so the item decoration is not added
     * again to the same RecyclerView, where its offsets would stack.
     */
    var is_resumed = false

    // Inflated once and reused when the fragment's view is recreated
    var root_view: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the lateinit fields stay unset and onViewCreated fails when it reads
        // type, so the fragment has to be created through newInstance.
        arguments?.let {
            type = it.getString("type", "") ?: ""
            sub_type = it.getString("sub_type", "") ?: ""
            name = it.getString("name", "") ?: ""
            Log.w("CARDID", "${type}")
        }
    }

    /**
     * True once any adapter has been built, either by a successful load or by a size change.
     */
    val isInitialized: Boolean
        get() = ::card_adapter.isInitialized

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (root_view == null) {
            root_view = inflater.inflate(R.layout.fragment_card_list, container, false)
        } else {
            is_resumed = true
        }

        return root_view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!is_resumed) {
            if (type == "1") {
                if (BuildConfig.HAS_VOIP_TYPE == true) {
                    size = 2
                    requireView().findViewById<RadioGroup>(R.id.sizes).visibility = View.VISIBLE
                    // Each button's tag must be an integer string. Changing the choice rebuilds
                    // the adapter over the cards already loaded, without fetching again; for
                    // example, a tag of "3" gives CardAdapter(cards, recycler, 3).
                    requireView().findViewById<RadioGroup>(R.id.sizes).setOnCheckedChangeListener { _, checkedId ->
                        this.size = view.findViewById<RadioButton>(checkedId).tag.toString().toInt()
                        val cardRecycler = requireView().findViewById<RecyclerView>(R.id.cards_rv)
                        card_adapter = CardAdapter(this.cards, cardRecycler, size)
                        requireView().findViewById<RecyclerView>(R.id.cards_rv).adapter = card_adapter
                    }
                }
            }

            item_decor = ItemOffsetDecoration(requireContext(), R.dimen.item_offset)
            requireView().findViewById<RecyclerView?>(R.id.cards_rv)?.addItemDecoration(item_decor)
            // The grid keeps two columns whatever size is selected.
            requireView().findViewById<RecyclerView?>(R.id.cards_rv)?.layoutManager =
                GridLayoutManager(context, 2)
            requireView().findViewById<AppCompatTextView?>(R.id.card_list_title)?.text = name
            // Refresh repeats the full load and replaces sad with the new progress dialog.
            requireView().findViewById<AppCompatImageButton?>(R.id.card_refresh)?.setOnClickListener {
                getCards()
            }

            getCards()
        }
    }

    fun getCards() {
        // The returned dialog is kept in sad so that both post callbacks can close it.
        sad = App.showProgress(msg = "while loading products") {
            post("card/list/$type/$sub_type", "card", ArrayList(), ArrayList())
        }
    }

    /**
     * n and p go through App.toHashMap as the form body, and getCards passes two empty lists. The
     * user's tocken is sent as the token header, and the request ends in onResponse or onError.
     */
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        Log.w("URL", com.galrelix.helper.Constants.BASE_URL + url)
        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url)
                .addHeaders("token", App.user()?.tocken)
                .addBodyParameter(App.toHashMap(n, p))
                .build().getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.w("Response", "$response")
                        response?.let {
                            App.hideSwal(sad = sad)
                            // An error flag of true takes priority over status. A missing status
                            // is shown as FAILURE and also picks the alert type.
                            if (it.optBoolean("error", false)) {
                                App.showConfirmation(
                                        it.optString("status", "FAILURE"),
                                        it.optString("description"),
                                        App.getAlertType(it.optString("status", "FAILURE")),
                                        cancel = false,
                                        confirm = true
                                ) {}
                            } else {
                                // Without the error flag, only the exact status SUCCESS loads
                                // cards; any other value, including a missing one, is shown as an
                                // alert.
                                when (it.optString("status")) {
                                    "SUCCESS" -> {
                                        this@CardListFragment.cards = ArrayList()
                                        // A null or missing card field leaves the new list empty,
                                        // and the grid is still rebuilt, so old entries disappear.
                                        if (!it.isNull("card")) {
                                            val cards = it.optJSONArray("card")
                                            // On an empty array the range 0..-1 runs no
                                            // iterations. Each object is turned back into its JSON
                                            // text and mapped to Card by Gson.
                                            for (i in 0..cards.length() - 1) {
                                                this@CardListFragment.cards.add(
                                                        Gson().fromJson(
                                                                "${cards.optJSONObject(i)}",
                                                                Card::class.java
                                                        )
                                                )
                                            }
                                        }

                                        // A new adapter is built on every successful load, using
                                        // the currently selected size. It goes on root_view, which
                                        // stays for the back stack when the view is destroyed.
                                        val cardRecycler = root_view?.findViewById<RecyclerView>(R.id.cards_rv) ?: return
                                        // size is read when the response arrives, so a load that
                                        // finishes after a size change uses the new size.
                                        card_adapter = CardAdapter(this@CardListFragment.cards, cardRecycler, size)
                                        cardRecycler.adapter =
                                                card_adapter

                                    }
                                    else -> {
                                        App.showConfirmation(
                                                it.optString("status"),
                                                it.optString("description"),
                                                App.getAlertType(it.optString("status")),
                                                cancel = false,
                                                confirm = true
                                        ) {}
                                    }
                                }
                            }
                        }
                    }

                    // Any network or HTTP failure hides the progress dialog and shows the same
                    // generic warning; the details only go to the log.
                    override fun onError(anError: ANError?) {
                        anError?.let {
                            Log.w("Error", "${it.errorBody}\n${it.errorDetail}\n${it.message}")
                        }
                        App.hideSwal(sad = sad)
                        App.showConfirmation(
                                "Oops",
                                "Something Went Wrong",
                                SweetAlertDialog.WARNING_TYPE,
                                cancel = false,
                                confirm = true
                        ) {}
                    }

                })
    }

    companion object {

        /**
         * All three values are stored as strings under the keys that onCreate reads back.
         */
        @JvmStatic
        fun newInstance(type: String, sub_type: String, name: String) =
                CardListFragment().apply {
                    arguments = Bundle().apply {
                        putString("type", type)
                        putString("sub_type", sub_type)
                        putString("name", name)
                    }
                }
    }
}
