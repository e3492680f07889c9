/*
 * Shows each payment request from a JSON array as a list row, copying the item's fields into text
 * views and showing a cancel button only for requests whose status is 0. Pressing the button sends
 * an app-local broadcast named "pr_cancel_receiver" that carries the request id. Any action on
 * that broadcast is left to a receiver registered for it elsewhere.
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
import com.galrelix.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * The item count and each bind read the current data array, so a newly assigned array shows up
 * only after the list is told to redraw.
 */
class PaymentRequestAdapter(var data: JSONArray) : RecyclerView.Adapter<PaymentRequestAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.payment_request_item, parent, false))
    }

    override fun getItemCount(): Int {
        return data.length()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data.getJSONObject(position))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(data: JSONObject) {
            itemView.findViewById<AppCompatTextView>(R.id.date).text = data.optString("created_at")
            itemView.findViewById<AppCompatTextView>(R.id.amount).text = data.optString("amount").toDouble().toString()
            itemView.findViewById<AppCompatTextView>(R.id.txn_date).text = data.optString("date")
            // The view with the id update_date shows the ref_no field.
            itemView.findViewById<AppCompatTextView>(R.id.update_date).text = data.optString("ref_no")
            itemView.findViewById<AppCompatTextView>(R.id.txn_id).text = data.optString("transaction_id")
            itemView.findViewById<AppCompatTextView>(R.id.status).text = data.optString("status_text")
            itemView.findViewById<AppCompatTextView>(R.id.notes).text = data.optString("notes")
            itemView.findViewById<AppCompatTextView>(R.id.rr).text = data.optString("rejection_reason")
            // optInt returns 0 when status is missing, so a row without a status also shows the
            // button.
            if (data.optInt("status") != 0) {
                itemView.findViewById<AppCompatButton>(R.id.view_button).visibility = View.GONE
            } else {
                itemView.findViewById<AppCompatButton>(R.id.view_button).visibility = View.VISIBLE
            }
            // Asks the hosting screen to cancel this payment request
            itemView.findViewById<AppCompatButton>(R.id.view_button).setOnClickListener {
                // Because rows are recycled, each bind sets a new listener, so the button always
                // refers to the item now shown.
                val intent = Intent("pr_cancel_receiver")
                // The id is sent as a string, and a missing id sends "0".
                intent.putExtra("id", data.optInt("id").toString())
                LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(intent)
            }
        }

    }

}
