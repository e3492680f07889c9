/*
 * Lists the entries of a JSON array as detail rows, one row per element, with every row sharing
 * the same name, rate and icon. onBindViewHolder hands the element at each position to
 * ViewHolder.bind. bind loads the icon with Glide and chooses between a username-and-password
 * layout and a voucher layout. For vouchers, getStructuredCard2 breaks the code stored under
 * username into space-separated groups.
 */
package com.galrelix.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONArray
import org.json.JSONObject

class DetailAdapter(
        var json: JSONArray,
        var name: String,
        var type: String,
        var rate: String,
        var icon: String
) : RecyclerView.Adapter<DetailAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.detail_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // Counts every array element, and each one is expected to be a JSON object when bound.
        return json.length()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        json.optJSONObject(position).let {
            holder.bind(it, name, type, rate)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(card: JSONObject, name: String, type: String, rate: String) {
            // Glide shows the placeholder until the icon arrives and requests it at 60 by 60
            // pixels.
            Glide.with(itemView)
                    .load("https://shop.example/uploads/card/" + icon)
                    .apply(
                            RequestOptions()
                                    .placeholder(R.drawable.placeholder)
                                    .override(60, 60)
                    )
                    .into(itemView.findViewById<CircleImageView>(R.id.detail_icon))
            itemView.findViewById<AppCompatTextView>(R.id.detail_name).text = name
            itemView.findViewById<AppCompatTextView>(R.id.detail_rate).text = rate
            // A row counts as a login only when password is present, not empty and not JSON null.
            // Everything else, including a missing field, takes the voucher branch.
            if (card.optString("password", "") != "" && !card.isNull("password")) {
                // A recycled voucher row had these hidden and relabelled.
                itemView.findViewById<AppCompatTextView>(R.id.detail_username_label).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.detail_username).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.detail_pin_label).text = "Password : "
                itemView.findViewById<AppCompatTextView>(R.id.detail_username).text =
                        card.optString("username")
                itemView.findViewById<AppCompatTextView>(R.id.detail_pin).text =
                        card.optString("password")
            } else {
                // Here the code itself comes from the username field, so the separate username row
                // is hidden.
                itemView.findViewById<AppCompatTextView>(R.id.detail_username_label).visibility =
                        View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.detail_username).visibility = View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.detail_pin_label).text = "Voucher Code : "
                itemView.findViewById<AppCompatTextView>(R.id.detail_pin).text = getStructuredCard2(card.optString("username"))
            }
        }

        // Splits a voucher code into space-separated groups chosen by its length
        fun getStructuredCard2(str: String): String {
            val groups = ArrayList<String>()
            val groupSizes = ArrayList<Int>()
            // Only the listed lengths are grouped. Each size list sums exactly to its length, so
            // the substrings below never run past the end and rest finishes empty.
            when {
                str.length == 10 -> {
                    groupSizes.addAll(arrayListOf(5, 5))
                }
                str.length == 14 -> {
                    groupSizes.addAll(arrayListOf(3, 4, 4, 3))
                }
                str.length == 12 -> {
                    groupSizes.addAll(arrayListOf(4, 4, 4))
                }
                str.length == 11 -> {
                    groupSizes.addAll(arrayListOf(4, 3, 4))
                }
                str.length == 15 -> {
                    groupSizes.addAll(arrayListOf(3, 4, 1, 4, 3))
                }
                str.length == 16 -> {
                    groupSizes.addAll(arrayListOf(4, 4, 4, 4))
                }
                str.length == 17 -> {
                    groupSizes.addAll(arrayListOf(4, 4, 1, 4, 4))
                }
                str.length == 18 -> {
                    groupSizes.addAll(arrayListOf(5, 4, 4, 5))
                }
                str.length == 19 -> {
                    groupSizes.addAll(arrayListOf(5, 4, 1, 4, 5))
                }
                str.length == 20 -> {
                    groupSizes.addAll(arrayListOf(5, 5, 5, 5))
                }
            }
            var rest = str
            // Example: a 14-character code ABCDEFGHIJKLMN with sizes 3, 4, 4, 3 yields ABC, DEFG,
            // HIJK and LMN.
            for (size in groupSizes) {
                println("b-$rest")
                val group = rest.substring(0, size)
                groups.add(group)
                rest = rest.substring(size, rest.length)
                println("a-$rest")
            }
            var finalStr = ""
            // An empty group list means the length was not one of those listed, so the code is
            // returned unchanged; for example, a 13-character code comes back as is.
            if (groups.size > 0) {
                // The 12-character ABCDEFGHIJKL becomes ABCD EFGH IJKL.
                finalStr = groups.joinToString(" ")
            } else if (groups.size == 0) {
                finalStr = str
            }

            println("final2$finalStr")
            return finalStr
        }
    }

}
