/*
 * Reads a category's id, name and icon from the fragment arguments in onCreate and shows the name
 * and icon once the view exists. It then sends the id to the server while a progress dialog is up.
 * The JSON reply is checked first for an error flag, then for a SUCCESS status, before its array
 * becomes the grid's DashAdapter; the other outcomes end in an alert. The progress dialog is held
 * in sad so that both the response and the error callback can hide it.
 */
package com.galrelix.dashboard

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.helper.Constants
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sub-categories of one category in a two-column grid, headed by the category's name and
 * icon. Loaded from card/sub_category with the category id; rows go through DashAdapter.
 */
class DashFragment : Fragment() {
    /**
     * These stay empty until onCreate copies them, and stay empty when there are no arguments or a
     * key is missing.
     */
    var catId = ""
    var catName = ""
    var catIcon = ""

    /**
     * Assigned in onViewCreated from App.showProgress; both callbacks in post hide it, so it has
     * to be set before a reply is handled.
     */
    lateinit var sad: SweetAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            catId = it.getString("id", "")
            catName = it.getString("name", "")
            catIcon = it.getString("icon", "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager is set at once, but the adapter only after a SUCCESS reply, so the
        // grid stays empty until then.
        requireView().findViewById<RecyclerView>(R.id.dash_recycler).layoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<TextView>(R.id.dash_name).text = catName
        // The icon name is appended to Constants.DASH_ICON_URL and R.drawable.icon shows while it
        // loads; Glide.with(this) ties the load to this fragment's lifecycle.
        Glide.with(this)
            .load(Constants.DASH_ICON_URL + catIcon)
            .apply(RequestOptions().placeholder(R.drawable.icon))
            .into(requireView().findViewById<ImageView>(R.id.dash_icon))
        // The request is sent from the lambda handed to App.showProgress, with one body field,
        // category, set to catId.
        sad = App.showProgress(null, "while loading products") {
            post("card/sub_category", "sub_categories", arrayListOf("category"), arrayListOf(catId))
        }
    }

    /**
     * n holds the body field names and p their values at the same positions, and App.toHashMap
     * pairs them; key names the array to read from a successful reply. For example, n = [category]
     * and p = [catId] sends category=catId and reads sub_categories.
     */
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        Log.w("URL", Constants.BASE_URL + url)
        // Posts to Constants.BASE_URL + url with the token of App.user() as a header and the
        // name/value pairs as the form body, and parses the reply as one JSON object.
        AndroidNetworking.post(Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n, p))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // Progress is hidden first. "error": true shows the description under the
                // returned status; "SUCCESS" fills the grid from the array under key; any other
                // status is shown as an alert.
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", response.toString())
                    // On a null response nothing in this block runs, hideSwal included.
                    response?.apply {
                        App.hideSwal(false, sad)
                        if (this.optBoolean("error", false)) {
                            App.showConfirmation(optString("status", "FAILURE"), optString("description"), App.getAlertType(optString("status", "FAILURE")), false, true) {}
                        } else {
                            if (this.optString("status") == "SUCCESS") {
                                // isNull is true both for a missing key and for an explicit JSON
                                // null, and either case leaves the grid without an adapter.
                                if (!this.isNull(key)) {
                                    val items: JSONArray = this.optJSONArray(key)
                                    // view is null once the fragment's view is gone, and the safe
                                    // calls then drop the items instead of throwing.
                                    this@DashFragment.view?.findViewById<RecyclerView>(R.id.dash_recycler)?.adapter = DashAdapter(items)
                                }
                            } else {
                                App.showConfirmation(this.optString("status"), optString("description"), App.getAlertType(this.optString("status")), false, true) {}
                            }
                        }
                    }
                }

                // Covers any transport or parse failure: the details only go to the log, and the
                // user sees a generic warning.
                override fun onError(anError: ANError?) {
                    anError?.apply {
                        Log.w("Error", this.errorBody + "\n" + this.errorDetail + "\n" + this.message)
                    }
                    App.hideSwal(false, sad)
                    App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) {}
                }
            })
    }

    companion object {

        /**
         * The category's id, name and icon go into the arguments, which survive recreation.
         */
        @JvmStatic
        fun newInstance(id: String, name: String, icon: String): DashFragment {
            val fragment = DashFragment()
            val args = Bundle()
            args.putString("id", id)
            args.putString("name", name)
            args.putString("icon", icon)
            // The keys must match the ones onCreate reads: id, name and icon.
            fragment.arguments = args
            return fragment
        }
    }
}
