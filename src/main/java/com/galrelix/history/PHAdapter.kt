/*
 * Shows a list of purchases in a RecyclerView, inflating one purchase_item row per entry and
 * filling it from a Purchase. The adapter only maps positions to entries of data, and each
 * ViewHolder looks up and wires its views in bind, which runs again whenever a row is reused. The
 * print button broadcasts the purchase id locally, and the dispute button, when the build flag
 * allows, opens a dispute detail screen through App.replaceFragment.
 */
package com.galrelix.history

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.BuildConfig
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.history.dispute.DisputeDetailFragment
import com.galrelix.pojos.Purchase

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

/**
 * getItemCount and onBindViewHolder read data directly, so replacing or changing the list shows
 * only after an adapter notify call.
 */
class PHAdapter(var data:ArrayList<Purchase>): RecyclerView.Adapter<PHAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.purchase_item,parent,false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position])
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind(data: Purchase) {
            itemView.findViewById<AppCompatTextView>(R.id.hist_name).text = data.card_name
            itemView.findViewById<AppCompatTextView>(R.id.hist_rate).text = "${data.amount.toDouble()}"
            itemView.findViewById<AppCompatTextView>(R.id.hist_user).text = data.name
            itemView.findViewById<AppCompatTextView>(R.id.hist_amount).text = "${data.actualAmount.toDouble()}"
            itemView.findViewById<AppCompatTextView>(R.id.hist_date).text = data.createdAt
            itemView.findViewById<AppCompatTextView>(R.id.hist_count).text = data.count
            itemView.findViewById<AppCompatTextView>(R.id.hist_prevbal).text = "${data.previousBalance.toDouble()}"
            itemView.findViewById<AppCompatTextView>(R.id.hist_aftbal).text = "${data.afterBalance.toDouble()}"
            // The icon name is appended to a fixed base path, a placeholder shows while loading,
            // and the image is requested at 60×60.
            Glide.with(itemView)
                .load("https://shop.example/uploads/card/"+data.icon)
                .apply(RequestOptions().placeholder(R.drawable.placeholder).override(60,60))
                .into(itemView.findViewById<CircleImageView>(R.id.hist_icon))
            // The listener is replaced on each bind, so a reused row reports the id of the
            // purchase bound now.
            itemView.findViewById<AppCompatButton>(R.id.hist_print).setOnClickListener {
                // Sends the purchase id to the local "id_receiver" listener
                val intent = Intent("id_receiver")
                intent.putExtra("id",data.id)
                LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(intent)
            }
            // With the flag off, GONE removes the dispute button from the layout so it takes no
            // space.
            if (BuildConfig.ENABLE_DISPUTE == true){
                itemView.findViewById<AppCompatButton>(R.id.hist_dispute).setOnClickListener {
                    App.replaceFragment(DisputeDetailFragment.newInstance(data.id))
                }
            }else{
                itemView.findViewById<AppCompatButton>(R.id.hist_dispute).visibility=View.GONE
            }

        }

    }

}
