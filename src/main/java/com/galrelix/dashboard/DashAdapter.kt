/*
 * Binds a JSONArray of dashboard entries to grid rows, one row per array element. Each row shows
 * the entry's name, its descrption field and its icon. Tapping a row opens CardListFragment for
 * that entry.
 */
package com.galrelix.dashboard

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.cards.CardListFragment
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONArray
import org.json.JSONObject

/**
 * dash is read on every count and bind, so after it is replaced the grid shows the change only
 * once a notify call is made.
 */
class DashAdapter(var dash:JSONArray) : RecyclerView.Adapter<DashAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dash_item2, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dash.length()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions map one to one onto array indexes, so position 0 binds dash[0].
        holder.bind(dash.optJSONObject(position))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun bind(card: JSONObject){
            itemView.findViewById<AppCompatTextView>(R.id.card_title).text=card.optString("name")
            itemView.findViewById<AppCompatTextView>(R.id.card_title_arabic).text=card.optString("descrption")
            // No image load starts for a missing or empty icon; the view then shows the default
            // icon, not one left from a recycled row.
            if (card.optString("icon","")!= ""){
                Glide.with(itemView).load("https://api.shop.example/uploads/card/${card.optString("icon","")}")
                    .apply(RequestOptions().placeholder(R.drawable.icon))
                    .into(itemView.findViewById<CircleImageView>(R.id.card_icon))}
            else {
                // Clearing cancels any load still pending for this recycled view, so a late image
                // cannot overwrite the default set on the next line.
                Glide.with(itemView).clear(itemView.findViewById<CircleImageView>(R.id.card_icon))
                itemView.findViewById<CircleImageView>(R.id.card_icon).setImageResource(R.drawable.icon)
            }
            itemView.setOnClickListener {
                // The entry's type and id go in as the first two arguments, followed by its name.
                App.replaceFragment(CardListFragment.newInstance(card.optString("type"),card.optString("id"),card.optString("name")))
            }

        }
    }
}
