/*
 * Shows a list of Fund records in a RecyclerView, one purchase_item row per entry.
 * onCreateViewHolder inflates a row, and onBindViewHolder hands the Fund at that position to
 * ViewHolder.bind, which fills in the name, amount, date and the balances before and after. The
 * size is read live from data, so whoever changes that list must notify the adapter.
 */
package com.galrelix.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.R
import com.galrelix.pojos.Fund
import de.hdodenhof.circleimageview.CircleImageView

class FHAdapter(var data: ArrayList<Fund>, var credit: Boolean) : RecyclerView.Adapter<FHAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Every bind hides the print button, count label, icon and rate views, so a recycled row
         * never shows them.
         */
        fun bind(data: Fund) {
            itemView.findViewById<AppCompatTextView>(R.id.hist_user).text = data.name
            itemView.findViewById<AppCompatTextView>(R.id.hist_amount).text = data.amount.toDouble().toString()
            itemView.findViewById<AppCompatTextView>(R.id.hist_date).text = data.createdAt
            itemView.findViewById<AppCompatTextView>(R.id.hist_prevbal).text = data.previousBalance.toDouble().toString()
            itemView.findViewById<AppCompatTextView>(R.id.hist_aftbal).text = data.afterBalance.toDouble().toString()
            itemView.findViewById<AppCompatButton>(R.id.hist_print).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.hist_count_label).visibility = View.GONE
            itemView.findViewById<CircleImageView>(R.id.hist_icon).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.hist_rate).visibility = View.GONE
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.purchase_item, parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        // Read from data on each call, so replacing or growing the list shows up after a notify
        // call.
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position])
    }
}
