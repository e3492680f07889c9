/*
 * Shows purchase records in a RecyclerView, one purchase_item row per entry. Each position's
 * Purchase goes to its ViewHolder, which fills the row's text fields, loads the card icon with
 * Glide and hides the print button. The earnings line depends on App.user()'s role, read again on
 * every bind.
 */
package com.galrelix.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.Purchase
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Rows read the list by index, so after changing or reassigning it the caller must notify the
 * adapter.
 */
class EHAdapter(var data: ArrayList<Purchase>) :  RecyclerView.Adapter<EHAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EHAdapter.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.purchase_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: Purchase) {
            itemView.findViewById<AppCompatTextView>(R.id.hist_name).text = data.card_name
            itemView.findViewById<AppCompatTextView>(R.id.hist_rate).text = data.amount.toDouble().toString()
            // Role "3", a null user or an unlisted role leaves hist_earn with whatever text it
            // already holds.
            when (App.user()?.role) {
                "1" -> itemView.findViewById<AppCompatTextView>(R.id.hist_earn).text = "Earned: "+data.brandEarning.toDouble()
                "2" -> itemView.findViewById<AppCompatTextView>(R.id.hist_earn).text = "Earned: "+data.userEarning.toDouble()
                "3" -> ""
                "4" -> itemView.findViewById<AppCompatTextView>(R.id.hist_earn).text = "Earned: "+data.distEarning.toDouble()
                "5" -> itemView.findViewById<AppCompatTextView>(R.id.hist_earn).text = "Earned: "+data.subDistEarning.toDouble()
            }
            itemView.findViewById<AppCompatTextView>(R.id.hist_user).text = data.name
            itemView.findViewById<AppCompatTextView>(R.id.hist_amount).text = data.actualAmount.toDouble().toString()
            itemView.findViewById<AppCompatTextView>(R.id.hist_date).text = data.createdAt
            itemView.findViewById<AppCompatTextView>(R.id.hist_count).text = data.count
            itemView.findViewById<AppCompatTextView>(R.id.hist_prevbal).text = data.previousBalance.toDouble().toString()
            itemView.findViewById<AppCompatTextView>(R.id.hist_aftbal).text = data.afterBalance.toDouble().toString()
            // The icon name is appended to a fixed upload path; the placeholder shows until
            // loading finishes, and the image is sized to 60 by 60 pixels.
            Glide.with(itemView)
                .load("https://cards.example/uploads/card/"+data.icon)
                .apply(RequestOptions().placeholder(R.drawable.placeholder).override(60, 60))
                .into(itemView.findViewById<CircleImageView>(R.id.hist_icon))
            // Hidden on every row.
            itemView.findViewById<AppCompatButton>(R.id.hist_print).visibility = View.GONE


        }
    }

}
