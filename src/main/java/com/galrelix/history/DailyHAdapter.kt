/*
 * Shows one daily_item row per DailyData entry, filling in the card name, count and total plus an
 * earning figure chosen by the logged-in user's role.
 */
package com.galrelix.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.DailyData
import java.util.ArrayList

class DailyHAdapter(var data: ArrayList<DailyData>) : RecyclerView.Adapter<DailyHAdapter.ViewHolder>() {

    // create new views
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.daily_item, parent, false)

        return ViewHolder(adapterLayout)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    // binds the list items to a view
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes data directly, so it stays valid only while data is not shortened
        // without telling the adapter.
        holder.bind(data[position])
    }

    class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(data: DailyData) {
            itemView.findViewById<AppCompatTextView>(R.id.hist_card).text = data.name
            view.findViewById<AppCompatTextView>(R.id.hist_count).text = data.count
            // Role "1" shows brandEarning, "2" userEarning, "4" mastEarning and "5" distEarning;
            // any other role, or no user, sets no profit text in this bind.
            when (App.user()?.role) {
                "1" -> view.findViewById<AppCompatTextView>(R.id.hist_profit).text = data.brandEarning
                "2" -> view.findViewById<AppCompatTextView>(R.id.hist_profit).text = data.userEarning
                "4" -> view.findViewById<AppCompatTextView>(R.id.hist_profit).text = data.mastEarning
                "5" -> view.findViewById<AppCompatTextView>(R.id.hist_profit).text = data.distEarning
            }
            view.findViewById<AppCompatTextView>(R.id.hist_total).text = data.total
        }
    }
}
