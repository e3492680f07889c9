/*
 * Shows a JSON array of disputes as RecyclerView rows, one dispute_item layout per element.
 * onBindViewHolder takes the object at each position and bind copies dates, card name, transaction
 * id and status from it and its nested "purchase" and "last_dispute" objects. A row's view button
 * sends a local broadcast that only in-process receivers registered for "dispute_pid_receiver"
 * get.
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
 * Assigning a new array does not refresh the list; the caller must also notify the adapter.
 */
class DisputeAdapter(var data: JSONArray) :
    RecyclerView.Adapter<DisputeAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(data: JSONObject) {
            itemView.apply {
                findViewById<AppCompatTextView>(R.id.date).text = data.optString("created_at")
                findViewById<AppCompatTextView>(R.id.txn_date).text = data.optJSONObject("purchase").optString("created_at")
                findViewById<AppCompatTextView>(R.id.card).text = data.optJSONObject("purchase").optJSONObject("card_detail").optString("name")
                findViewById<AppCompatTextView>(R.id.update_date).text = data.optJSONObject("last_dispute").optString("created_at")
                findViewById<AppCompatTextView>(R.id.txn_id).text = data.optJSONObject("purchase").optString("transaction_id")
                findViewById<AppCompatTextView>(R.id.status).text = data.optString("status_text")

                findViewById<AppCompatButton>(R.id.view_button).setOnClickListener {v ->
                    Intent("dispute_pid_receiver").apply {
                        // optInt gives 0 when "purchase_id" is missing or not numeric, so the
                        // extra becomes "0"; it is sent as a String, so receivers must read it
                        // with getStringExtra.
                        putExtra("id",data.optInt("purchase_id").toString())
                    }.also { intent -> LocalBroadcastManager.getInstance(context).sendBroadcast(intent) }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
            R.layout.dispute_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // An empty array yields zero rows.
        return data.length()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getJSONObject throws JSONException if the element at this position is not an object.
        data.getJSONObject(position).let { holder.bind(it) }
    }
}
