/*
 * Lets the user choose how many of one card to buy and then buys them. newInstance puts a Card in
 * the arguments, and onCreate copies it into plain fields. onViewCreated shows those fields and
 * wires up the counter and buy buttons. buyCard sends the request through post while a progress
 * dialog, held in sad, is shown. The response handler hides that dialog and may update the stored
 * user. It then opens CardDetailFragment through showDetails on a SUCCESS status or shows an
 * alert. count, total and enablePurchaseConfirmation are shared by the click handlers and the
 * network callback.
 */
package com.galrelix.cards

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.Card
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONObject

class PurchaseFragment : Fragment() {
    /**
     * Filled only from the arguments bundle in onCreate; the fields below copy its values so the
     * view and request code read plain properties.
     */
    lateinit var card: Card
    var rate: Double = 0.0
    var name: String = ""
    var icon: String = ""
    var desc: String = ""
    var cardId: String = ""
    var pin: String = ""

    /**
     * Recomputed as count times rate whenever a counter button changes count; for example count 3
     * at rate 2.5 gives 7.5.
     */
    var total: Double = 0.0
    var count: Int = 0
    /**
     * Upper bound for count, taken from the card's buyLimit; at zero or below, count starts at 0
     * and the increment button cannot raise it.
     */
    var limit: Int = 0
    /**
     * Refreshed from shared preferences on each buy click and later passed, negated, to
     * CardDetailFragment.
     */
    var enablePurchaseConfirmation: Boolean = true
    /**
     * Set to the result of App.showProgress in buyCard; both network callbacks pass it to
     * App.hideSwal.
     */
    lateinit var sad: SweetAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast relies on newInstance having stored a Card under the key card.
            card = it.getSerializable("card") as Card
            rate = card.rate.toDouble()
            name = card.name
            icon = card.icon
            cardId = card.id
            desc = card.description
            pin = card.pin
            limit = card.buyLimit
            Log.w("LIMI",limit.toString())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.purchase_rate).text = rate.toString()
        requireView().findViewById<AppCompatTextView>(R.id.purchase_card_name).text = name
        requireView().findViewById<AppCompatTextView>(R.id.purchase_card_desc).text = desc
        requireView().findViewById<AppCompatTextView>(R.id.purchase_card_pin).text = pin
        Glide.with(this)
            .load("https://cards.example/uploads/card/" + icon)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .override(150, 150)
            )
            .into(requireView().findViewById<CircleImageView>(R.id.purchase_icon))

        // Starts at one when the limit allows any purchase, so buy works without touching the
        // counter; with limit 0 it starts at 0.
        count = if(limit<=0) 0 else 1

        requireView().findViewById<AppCompatTextView>(R.id.counter).text = count.toString()

        requireView().findViewById<FloatingActionButton>(R.id.decrement).setOnClickListener {
            // Keeps count at zero or above; the counter and total are redrawn even when count was
            // already 0.
            if (count > 0) {
                count--
            }
            requireView().findViewById<AppCompatTextView>(R.id.counter).text = count.toString()
            total = count * rate
            requireView().findViewById<AppCompatTextView>(R.id.purchase_total).text =
                total.toString()
        }

        requireView().findViewById<FloatingActionButton>(R.id.increment).setOnClickListener {
            // A click at the limit changes nothing, neither count nor the shown total.
            if (count < limit) {
                count++
                requireView().findViewById<AppCompatTextView>(R.id.counter).text =
                    count.toString()
                total = count * rate
                requireView().findViewById<AppCompatTextView>(R.id.purchase_total).text =
                    total.toString()
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.purchase_buy).setOnClickListener {
            // Read at click time with a default of true, so a changed setting applies to the next
            // purchase without recreating the fragment.
            enablePurchaseConfirmation = requireActivity().getSharedPreferences(
                App.GENERAL_CONFIG,
                Context.MODE_PRIVATE
            ).getBoolean(App.ENABLE_BUY_CONFIRMATION, true)
            if (count > 0) {
                if (enablePurchaseConfirmation) {
                    App.showConfirmation(
                        "Are you sure!",
                        "to purchase this card?", SweetAlertDialog.NORMAL_TYPE,
                        true, true
                    ) {
                        buyCard()
                    }
                } else
                    buyCard()
            } else {
                // Reached when the quantity is 0, either because the user decremented to zero or
                // because the limit allowed none.
                App.showConfirmation(
                    "Warning",
                    "Please choose quantity atleast 1",
                    SweetAlertDialog.NORMAL_TYPE, false, true
                ) {

                }
            }
        }
    }

    fun buyCard() {
        // The lambda given to showProgress sends the request; the names card and quantity pair by
        // position with the card id and the current count.
        sad = App.showProgress("Please wait..", "Purchasing Card...") {
            post(
                "card/buy", "buy", arrayListOf(
                    "card", "quantity"
                ),
                arrayListOf(cardId, count.toString())
            )
        }
    }

    /**
     * n holds parameter names and p holds their values, and App.toHashMap combines the two lists
     * into the request body.
     */
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        // The user's token is sent in a header named token; if App.user() returns null, the safe
        // call passes null instead.
        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n, p))
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", "${response?.optString("status")}")
                    if (response != null) {
                        App.hideSwal(sad = sad)
                        // A non-null user object is stored before any alert is shown, so it is
                        // saved even when the response reports an error.
                        if (response.has("user") && !response.isNull("user")) {
                            App.setUser(response.optJSONObject("user").toString())
                        }
                        // An error flag of true takes precedence over status; the alert shows
                        // description, with FAILURE as the fallback title and alert type.
                        if (response.optBoolean("error", false)) {
                            App.showConfirmation(
                                response.optString("status", "FAILURE"),
                                response.optString("description"),
                                App.getAlertType(response.optString("status", "FAILURE")),
                                false, true
                            ) {

                            }
                        } else {
                            // Without the error flag, only the exact status SUCCESS opens the
                            // details; any other status shows its message as an alert.
                            if (response.optString("status") == "SUCCESS") {
                                showDetails(response)
                            } else
                                App.showConfirmation(
                                    response.optString("status"),
                                    response.optString("message"),
                                    App.getAlertType(response.optString("status")),
                                    false, true
                                ) {

                                }
                        }
                    }
                }

                // On a network or HTTP failure, logs the error body, detail and message, then
                // replaces the progress dialog with a generic warning.
                override fun onError(anError: ANError?) {
                    anError?.let {
                        Log.w("Error", "${it.errorBody}\n" + "${it.errorDetail}\n${it.message}")
                    }
                    App.hideSwal(sad = sad)
                    App.showConfirmation(
                        "Oops", "Something Went Wrong",
                        SweetAlertDialog.WARNING_TYPE,
                        false, true
                    ) {

                    }
                }
            })
    }

    fun showDetails(response: JSONObject) {
        // Each field is read with optString, so a missing key does not throw; the whole response
        // string is passed along as well.
        val fragment = CardDetailFragment.newInstance(
            response.toString(),
            response.optJSONArray("detail").toString(),
            response.optString("card"),
            response.optString("rate"),
            response.optString("type"),
            response.optString("icon"),
            response.optString("desc"),
            response.optString("opcode"),
            response.optString("user_name"),
            response.optString("date"),
            response.optString("time"),
            !enablePurchaseConfirmation
        )
        // When the fragment is no longer attached, fragmentManager is null and the method returns
        // without showing the dialog.
        fragment.show(fragmentManager ?: return, "detail")
    }


    companion object {
        @JvmStatic
        fun newInstance(card: Card) =
            PurchaseFragment().apply {
                // Stores the card under the key card, which onCreate reads back with
                // getSerializable.
                arguments = Bundle().apply {
                    putSerializable("card", card)
                }
            }
    }
}
