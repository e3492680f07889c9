/*
 * Displays a searchable list of user rows in a RecyclerView, with actions to open a deposit or
 * payment screen and to assign a package. The filter builds a subset of users and replaces
 * filtered_users, and the item count and binding read only from that list. Each ViewHolder fills
 * its row in bind, and for signed-in users whose role is not 2 it also fills a package spinner.
 * The update button opens a confirmation, then a progress dialog stored in sad, then calls post,
 * whose callbacks close that dialog and show the server's reply.
 */
package com.galrelix.wallet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.Package
import com.galrelix.pojos.User
import org.json.JSONObject

class UserAdapter(var users: ArrayList<User>,var packages: ArrayList<Package>):RecyclerView.Adapter<UserAdapter.ViewHolder>(),Filterable {
    /**
     * Starts as the same list object as users, so rows follow users until a filter result is
     * published.
     */
    var filtered_users: ArrayList<User> = users

    override fun getFilter(): Filter {
        return object: Filter(){
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // A null or empty query returns the users list itself rather than a copy.
                val result: ArrayList<User> = if (constraint==null || constraint.isEmpty()){
                    users
                }else{
                    val list = ArrayList<User>()
                    for (item in users){
                        if (item.name.toLowerCase().contains(constraint.toString().toLowerCase())||item.email.toLowerCase().contains(constraint.toString().toLowerCase())||item.mobile.contains(constraint.toString()))
                            list.add(item)
                    }
                    list
                }
                val filterResults=FilterResults()
                filterResults.values=result
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, result: FilterResults?) {
                if (result!=null){
                    // Swaps in the new list and redraws every row, since no per-item change
                    // information is tracked.
                    filtered_users=result.values as ArrayList<User>
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Inner so that bind can read the adapter's packages list.
     */
    inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        /**
         * Holds the progress dialog opened in bind so that post's response and error callbacks can
         * close it.
         */
        lateinit var sad: SweetAlertDialog
        fun bind(user:User){
                itemView.findViewById<AppCompatTextView>(R.id.user_name).text=user.name
                itemView.findViewById<AppCompatTextView>(R.id.user_email).text=user.email
                itemView.findViewById<AppCompatTextView>(R.id.user_mobile).text=user.mobile
                itemView.findViewById<AppCompatTextView>(R.id.user_address).text=user.address
                // The balance is shown as a Double string, so 150 appears as 150.0, and the same
                // text also goes into user_bal.
                itemView.findViewById<AppCompatTextView>(R.id.user_balance).text=user.balance.toDouble().toString()
                itemView.findViewById<AppCompatTextView>(R.id.user_bal).text=user.balance.toDouble().toString()
                itemView.findViewById<AppCompatTextView>(R.id.user_due).text=user.due

                itemView.findViewById<AppCompatButton>(R.id.user_deposit).setOnClickListener {
                    // Both buttons open the same fragment for this user, differing only in the
                    // mode argument, 1 or 2.
                    App.replaceFragment(DepositFragment.newInstance(user,1))
                }
                itemView.findViewById<AppCompatButton>(R.id.user_payment).setOnClickListener {
                    App.replaceFragment(DepositFragment.newInstance(user,2))
                }

            // Package editing is hidden when the signed-in user has role 2
            if (App.user()!!.role.toInt()!=2){
                var packageAdapter: ArrayAdapter<String> =
                    ArrayAdapter(
                        itemView.context, R.layout.spinner_item,
                        packages.map { it.text }.toList()
                    )
                itemView.findViewById<Spinner>(R.id.spinner).prompt="-Select Package-"
                itemView.findViewById<Spinner>(R.id.spinner).adapter=packageAdapter
                // Selects the spinner entry whose value text equals user.packages; if several
                // match, the last one wins, and an empty user.packages leaves the default
                // selection.
                for (x in packages.indices) {
                    if(user.packages!="") {
                        if (packages[x].value.toString() == user.packages)
                            itemView.findViewById<Spinner>(R.id.spinner).setSelection(x)
                    }
                }

                itemView.findViewById<AppCompatButton>(R.id.user_update_package).setOnClickListener {
                    // The request is sent only after confirmation, from inside the progress
                    // dialog's callback, so sad is assigned before post's callbacks can use it.
                    App.showConfirmation("are you sure!", "to set this package", confirm = true, cancel = true) {
                        sad = App.showProgress("Please wait", "Setting Package..") {
                            // Sends pk as the user id and value as the package at the spinner's
                            // current position.
                            post("user/update/package", "wallet", arrayListOf("pk","value"),
                                arrayListOf(user.id.toString(),packages[itemView.findViewById<Spinner>(R.id.spinner).selectedItemPosition].value.toString())
                            )
                        }
                    }
                }
            }else{
                itemView.findViewById<Spinner>(R.id.spinner).visibility=View.GONE
                itemView.findViewById<AppCompatButton>(R.id.user_update_package).visibility=View.GONE
            }
        }

        /**
         * n and p are parallel lists of parameter names and values that App.toHashMap pairs up
         * into the form body; the signed-in user's token goes in the token header.
         */
        fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
            AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url).addHeaders("token",App.user()?.tocken)
                .addBodyParameter(App.toHashMap(n, p)).build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    // The progress dialog is hidden first; the reply's status and description
                    // are then shown, with FAILURE when "error" is true and no status came.
                    override fun onResponse(response: JSONObject?) {
                        response?.let {
                            App.hideSwal(sad = sad)
                            // When error is false or absent, the status is taken as given, or an
                            // empty string if the reply has none.
                            val status = if (it.optBoolean("error", false)) it.optString("status", "FAILURE") else it.optString("status")
                            App.showConfirmation(status, it.optString("description"), App.getAlertType(status), false, true) {}
                        }
                    }

                    override fun onError(anError: ANError?) {
                        App.hideSwal(sad = sad)
                        App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) {}
                    }
                })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_item,parent,false))
    }

    override fun getItemCount(): Int {
        return filtered_users.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions index filtered_users, matching getItemCount, so they refer to the filtered
        // order, not to users.
        holder.bind(filtered_users[position])
    }
}
