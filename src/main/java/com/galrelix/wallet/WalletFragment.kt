/*
 * Shows the signed-in user's wallet balance and a list of users, both loaded from the server's
 * user/wallet/check endpoint. The view is inflated once and kept in root_view, so a later
 * onCreateView reuses it and sets is_resumed, which makes onViewCreated skip setup. Initial setup
 * and the refresh button both open a progress dialog whose callback calls post. The response
 * handler closes that dialog through the shared sad field, stores any returned user, writes the
 * balance, and rebuilds packages and the list through makeData. Failures and non-SUCCESS statuses
 * show a confirmation dialog instead.
 */
package com.galrelix.wallet

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.auth.SignUpFragment
import com.galrelix.pojos.Package
import com.galrelix.pojos.User
import org.json.JSONArray
import org.json.JSONObject

class WalletFragment : Fragment() {

    lateinit var adapter: UserAdapter
    lateinit var users: ArrayList<User>
    var packages = ArrayList<Package>()
    /**
     * Held across view recreation so onCreateView hands back the same view instead of inflating a
     * new one.
     */
    var root_view: View? = null
    /**
     * Set once the retained view is returned, so listeners and the first load, already tied to
     * that view, are not added again.
     */
    var is_resumed = false
    /**
     * Each load overwrites this, and both response callbacks hide whichever dialog it holds at
     * that moment.
     */
    lateinit var sad: SweetAlertDialog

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
        if (root_view == null)
            root_view = inflater.inflate(R.layout.fragment_wallet, container, false)
        else
            is_resumed = true
        return root_view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!is_resumed) {
            requireView().findViewById<RecyclerView>(R.id.wallet_rv)
                .layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

            requireView().findViewById<AppCompatImageButton>(R.id.wallet_refresh)
                .setOnClickListener {
                    refreshWallet()
                }

            // Role "2" hides the create button; its click listener is still set below but cannot
            // be reached while hidden.
            if (App.user()?.role == "2") {
                requireView().findViewById<AppCompatButton>(R.id.wallet_create).visibility =
                    View.GONE
            }

            requireView().findViewById<AppCompatButton>(R.id.wallet_create)
                .setOnClickListener {
                    App.replaceFragment(SignUpFragment())
                }

            // Starts the first wallet load, so the balance and list fill in without a refresh tap.
            sad = App.showProgress("Please wait", "Loading wallet info..") {
                post("user/wallet/check", "wallet", arrayListOf<String>(), arrayListOf<String>())
            }
        }
    }

    fun refreshWallet() {
        sad = App.showProgress("Please wait", "Loading wallet info..") {
            post("user/wallet/check", "wallet", arrayListOf<String>(), arrayListOf<String>())
        }
    }

    /**
     * n and p go through App.toHashMap into the body parameters; both callers pass empty lists, so
     * only the token header identifies the user.
     */
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n, p)).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", response.toString())
                    if (response != null) {
                        // Only a non-null response closes the dialog on this path.
                        App.hideSwal(sad = sad)

                        // A true error flag wins over the status; the status falls back to FAILURE
                        // for both the title and the alert type.
                        if (response.optBoolean("error", false)) {
                            App.showConfirmation(
                                response.optString("status", "FAILURE"),
                                response.optString("description"),
                                App.getAlertType(
                                    response.optString("status", "FAILURE")
                                ),
                                false,
                                true
                            ) {}
                        } else {
                            when (response.optString("status")) {
                                "SUCCESS" -> {
                                    if (response.has("user")) {
                                        if (!response.isNull("user")) {
                                            // The stored user changes only when the key is present
                                            // and not null; otherwise the balance below comes from
                                            // the user already stored.
                                            App.setUser(response.optJSONObject("user").toString())
                                        }
                                    }
                                    App.user()?.let {
                                        // Shown as a Double string, so a balance of 250 displays
                                        // as 250.0.
                                        root_view?.findViewById<AppCompatTextView>(R.id.wallet_balance)?.text =
                                            it.balance.toDouble().toString()
                                    }
                                    if (response.has("users")) {
                                        // Packages are rebuilt only when users and packages both
                                        // arrive. The placeholder at index 0 means three server
                                        // packages give a list of four.
                                        if (response.has("packages")) {
                                            packages.clear()
                                            packages.add(Package("-select package-", 0))
                                            packages.addAll(
                                                ArrayList(
                                                    Gson().fromJson(
                                                        "${response.optJSONArray("packages")}",
                                                        Array<Package>::class.java
                                                    ).toList()
                                                )
                                            )
                                        }
                                        // A missing or null users array becomes an empty one,
                                        // which makeData treats as no users.
                                        makeData(response.optJSONArray("users") ?: JSONArray())
                                    }

                                }
                                else -> {
                                    App.showConfirmation(
                                        response.optString("status"),
                                        response.optString("description"),
                                        App.getAlertType(response.optString("status")),
                                        false,
                                        true
                                    ) {}
                                }
                            }
                        }
                    }

                }

                // Covers network and parse failures; details are logged only when an error object
                // exists, but the dialog is always closed and a generic warning shown.
                override fun onError(anError: ANError?) {

                    if (anError != null) {
                        Log.w(
                            "Error",
                            anError.errorBody + "\n" + anError.errorDetail + "\n" + anError.message
                        )
                    }
                    App.hideSwal(sad = sad)
                    App.showConfirmation(
                        "Oops",
                        "Something Went Wrong",
                        SweetAlertDialog.WARNING_TYPE,
                        false,
                        true
                    ) {}
                }
            })
    }

    fun isInitialized(): Boolean {
        // Lets callers test whether makeData has ever set an adapter, since reading the lateinit
        // field before that throws.
        return this::adapter.isInitialized
    }

    /**
     * Builds a fresh users list by parsing each element with Gson; for an empty array the range
     * 0..-1 runs zero times. The adapter and RecyclerView are replaced only when at least one user
     * was parsed, so an empty result leaves the previous list on screen.
     */
    fun makeData(data: JSONArray) {
        users = ArrayList()
        for (i in 0..data.length() - 1) {
            users.add(Gson().fromJson("${data.optJSONObject(i)}", User::class.java))
        }
        if (users.size > 0) {
            adapter = UserAdapter(users, packages)
            root_view?.findViewById<RecyclerView>(R.id.wallet_rv)?.adapter = adapter
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            WalletFragment().apply {
                // An empty Bundle; onCreate reads nothing from it.
                arguments = Bundle()
            }
    }
}
