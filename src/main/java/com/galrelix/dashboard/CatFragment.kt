/*
 * Shows the current user's name, mobile, balance and due, then loads product groups from the
 * card/category endpoint into a two-column grid. onViewCreated fills the header and opens a
 * progress dialog that it keeps in sad; post sends the request, and its callbacks hide that dialog
 * before they act. A successful reply stores three print flags on App and hands the categories
 * array to setupDashCards, which builds a CatAdapter. Tapping a grid cell opens CardListFragment,
 * PHistoryFragment or DashFragment, chosen by the cell's type and has_sub_category values.
 */
package com.galrelix.dashboard

import android.annotation.SuppressLint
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
import com.galrelix.cards.CardListFragment
import com.galrelix.history.PHistoryFragment
import org.json.JSONArray
import org.json.JSONObject

class CatFragment : Fragment() {
    lateinit var json: JSONArray
    var card:Boolean=false
    lateinit var cat_adapter:CatAdapter

    /**
     * Both callbacks in post pass this to App.hideSwal, so it has to be assigned before any reply
     * or error arrives.
     */
    lateinit var sad:SweetAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The grid gets its layout here, but an adapter is attached only when categories arrive in
        // setupDashCards.
        requireView().findViewById<RecyclerView>(R.id.cat_rv).layoutManager=GridLayoutManager(context,2)
        requireView().findViewById<TextView>(R.id.name).text=App.user()?.name.toString()
        requireView().findViewById<TextView>(R.id.mobile).text=App.user()?.mobile.toString()
        refreshData()
        // The request is sent from the block given to App.showProgress, and the dialog returned
        // here is the one the callbacks in post dismiss.
        sad = App.showProgress(null,"while loading product groups"){
            post("card/category","card", arrayListOf(""), arrayListOf())

        }
    }

    /**
     * from only labels the log line; App.user() is read again on each call, so the header shows
     * the latest balance and due.
     */
    fun refreshData(from: String="cat"){
        Log.w("RFROM", from)
        Log.w("user", App.user().toString())
        // A parse failure is swallowed; balance is set first, so a bad balance also skips the due
        // line, while a bad due keeps the new balance on screen.
        try {
            // Converting through Double normalises the text, so a balance of 12 shows as 12.0 and
            // 7.50 shows as 7.5.
            requireView().findViewById<TextView>(R.id.balance).text=App.user()?.balance?.toDouble().toString()
            // A missing due falls back to "0.00", which is displayed as 0.0.
            requireView().findViewById<TextView>(R.id.due).text=(App.user()?.due ?: "0.00").toDouble().toString()
        }catch (e:Exception){

        }



    }

    /**
     * Each call builds a new adapter that replaces the grid's current one; if the view is already
     * gone, the ?. chain skips the assignment.
     */
    fun setupDashCards(cards:JSONArray){
        Log.w("called", "true")
        cat_adapter= CatAdapter(cards)
        view?.findViewById<RecyclerView>(R.id.cat_rv)?.adapter=cat_adapter
    }


    /**
     * Declared inner so that bind can reach the fragment's context for Glide.
     */
    inner class CatAdapter(var json: JSONArray) : RecyclerView.Adapter<CatAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cat_item2, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return json.length()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Position n binds element n of the array last passed to setupDashCards.
            holder.bind(json.optJSONObject(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            @SuppressLint("SetTextI18n")
            fun bind(card: JSONObject) {
                itemView.findViewById<TextView>(com.galrelix.milomart.R.id.card_title).text = card.optString("name")
                itemView.findViewById<TextView>(com.galrelix.milomart.R.id.card_title_arabic).text = card.optString("name_in_arabic")
                // The icon file name from the entry is appended to a fixed uploads path, and the
                // placeholder shows until the load ends.
                Glide.with(this@CatFragment.context!!)
                    .load("https://api.shop.example/uploads/card/${card.optString("icon")}")
                    .apply(RequestOptions().placeholder(R.drawable.icon))
                    .into(itemView.findViewById<ImageView>(com.galrelix.milomart.R.id.card_icon))
                itemView.setOnClickListener {
                    Log.w("FUKC",card.optInt("type").toString()+"  "+card.optInt("has_sub_category").toString())
                    // Routing example: type 3 with has_sub_category 0 opens CardListFragment with
                    // the id, "0" and the name; type 3 with has_sub_category 1 opens DashFragment;
                    // type 0 opens PHistoryFragment whatever has_sub_category holds. A missing key
                    // reads as 0 through optInt.
                    if (card.optInt("has_sub_category")==0 && card.optInt("type")!=0){
                        App.replaceFragment(CardListFragment.newInstance(card.optString("id") ,"0",card.optString("name")))
                    }else{
                        if (card.optInt("type")==0){
                            App.replaceFragment(PHistoryFragment.newInstance())
                        }else{
                            App.replaceFragment(DashFragment.newInstance(card.optString("id"),card.optString("name"),card.optString("icon")))
                        }

                    }
                }
            }
        }

    }

    fun post(url:String, key:String, n: ArrayList<String>, p:ArrayList<String>){
        Log.w("URL",com.galrelix.helper.Constants.BASE_URL + url)
        // Only the token header goes with this request; the reply is handled by the listener
        // below.
        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .build()
            .getAsJSONObject(object :JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", response.toString())
                    response?.apply {
                        App.hideSwal(false, sad)
                        // A true error flag wins over status; when status is absent, FAILURE is
                        // used for both the title and the alert type.
                        if (this.optBoolean("error",false)){
                            this@CatFragment.apply {
                                App.showConfirmation(optString("status","FAILURE"), optString("description"),App.getAlertType(optString("status","FAILURE")),false, true){
                                    App.hideSwal()
                                }
                            }
                        }else{
                            if (this.optString("status")== "SUCCESS"){
                                // The print flags are set on every SUCCESS reply, even one with no
                                // categories, and each defaults to false when its key is missing.
                                App.enablePrint1=this.optBoolean("print_1_status",false)
                                App.enablePrint2=this.optBoolean("print_2_status",false)
                                App.enablePrint3=this.optBoolean("print_3_status",false)

                                // isNull is true both for a missing key and for an explicit JSON
                                // null, so in either case the grid keeps its current adapter.
                                if(!this.isNull("categories")){
                                    val categories: JSONArray =this.optJSONArray("categories")
                                    this@CatFragment.setupDashCards(categories)
                                }

                            }else{
                                // Any other status without the error flag is shown with that
                                // status as the title and as the source of the alert type.
                                App.showConfirmation(this.optString("status"), optString("description"),App.getAlertType(this.optString("status")),false, true){
                                    App.hideSwal()
                                }
                            }
                        }

                    }
                }

                // Network and HTTP failures are logged, then progress is hidden and a generic
                // warning is shown.
                override fun onError(anError: ANError?) {
                    anError?.apply {
                        // Null parts appear as the text null in this log line.
                        Log.w("Error",this.errorBody+"\n"+this.errorDetail+"\n"+this.message)
                    }
                    App.hideSwal(false, sad)
                    App.showConfirmation("Oops", "Something Went Wrong",SweetAlertDialog.WARNING_TYPE,false, true){
                        App.hideSwal()
                    }
                }
            })
    }

    companion object {

        @JvmStatic
        fun newInstance(data:String, card:Boolean): CatFragment {
            val fragment = CatFragment()
            val args = Bundle()
            args.putString("data", data)
            args.putBoolean("card", card)
            fragment.arguments = args
            return fragment
        }
    }
}
