/*
 * Shows a list of Due records in a RecyclerView, one due_item row per record, with each row's
 * ViewHolder writing eight Due fields into its text views. The adapter reads the public data list
 * directly and never calls a notify method, so callers who change that list must notify it
 * themselves.
 */
package com.galrelix.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.R
import com.galrelix.pojos.Due

class DHAdapter(var data : ArrayList<Due>) : RecyclerView.Adapter<DHAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false gives the row the parent's layout params while
        // leaving RecyclerView to attach it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.due_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        /**
         * Each bind looks up all eight views again rather than caching them in the holder.
         */
        fun bind(data : Due){
            itemView.findViewById<AppCompatTextView>(R.id.hist_user).text = data.user_name
            itemView.findViewById<AppCompatTextView>(R.id.hist_date).text = data.createdAt
            itemView.findViewById<AppCompatTextView>(R.id.hist_txn).text = data.transactionId
            itemView.findViewById<AppCompatTextView>(R.id.hist_amount).text = data.amount
            itemView.findViewById<AppCompatTextView>(R.id.hist_payment).text = data.payment
            itemView.findViewById<AppCompatTextView>(R.id.hist_due).text = data.due
            itemView.findViewById<AppCompatTextView>(R.id.hist_prev_due).text = data.prevDue
            itemView.findViewById<AppCompatTextView>(R.id.hist_final_due).text = data.finalDue
        }
    }
}
