/*
 * Shows the messages of one dispute as list rows, each with date, sender name and text. The
 * current status of the dispute appears only on the last row.
 */
package com.galrelix.history.dispute

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.R
import org.json.JSONArray
import org.json.JSONObject

class DisputeDetailAdapter(var data: JSONArray) : RecyclerView.Adapter<DisputeDetailAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.dispute_message_ietm, parent, false))
    }

    override fun getItemCount(): Int {
        return data.length()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data.getJSONObject(position), position)
    }

    /**
     * The holder is an inner class so that bind can read the adapter's data length to find the
     * last row.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(dispute: JSONObject, position: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.date).text = dispute.optString("created_at")
            // optJSONObject returns null when "user" is absent, and the chained optString call
            // then throws.
            itemView.findViewById<AppCompatTextView>(R.id.name).text = dispute.optJSONObject("user").optString("name")
            itemView.findViewById<AppCompatTextView>(R.id.message).text = dispute.optString("message")
            dispute.optInt("is_support")
            // Only the last message shows the dispute's current status
            if (position == data.length() - 1) {
                itemView.findViewById<AppCompatTextView>(R.id.status).text = dispute.optString("status_text")
            } else {
                // Clearing the status is needed because a recycled row may still hold the status
                // text from its earlier use as the last row.
                itemView.findViewById<AppCompatTextView>(R.id.status).text = ""
            }
        }

    }

}
