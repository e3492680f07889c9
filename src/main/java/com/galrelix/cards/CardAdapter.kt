/*
 * Supplies a RecyclerView with card rows and supports name search through Android's Filter. The
 * filtered_cards list is what the view displays: item count and binding both read it, and
 * publishResults replaces it. The size value restricts cards to those whose sizeType equals size
 * as text, and 0 turns that restriction off. Tapping a row replaces the current fragment with a
 * purchase screen for that card.
 */
package com.galrelix.cards

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.Card

import de.hdodenhof.circleimageview.CircleImageView

class CardAdapter(var cards: ArrayList<Card>, var rv: RecyclerView, var size :Int) : RecyclerView.Adapter<CardAdapter.ViewHolder>(),Filterable {

    /**
     * When size is 0, this holds the same list object as cards. Otherwise it holds a new list of
     * the matching cards.
     */
    var filtered_cards = if(size==0) cards else getSized(size)

    /**
     * This only stores the value and does not recompute filtered_cards. The new size takes effect
     * the next time the filter runs.
     */
    fun setVOIPSize(size: Int)
    {
        this.size=size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The icon is loaded at 80x80 with R.drawable.icon as the placeholder. The title is shown
         * in upper case.
         */
        fun bind(card: Card) {
            itemView.apply {
                Glide.with(this).load("https://shop.example/uploads/card/" + card.icon).apply(RequestOptions().placeholder(R.drawable.icon).override(80,80)).into(findViewById<CircleImageView>(R.id.card_icon))
                findViewById<AppCompatTextView>(R.id.card_title).text = card.name.toUpperCase()
                findViewById<AppCompatTextView>(R.id.card_text).text = card.description
                findViewById<AppCompatTextView>(R.id.card_rate).text = card.rate
                setOnClickListener {
                    App.replaceFragment(PurchaseFragment.newInstance(card))
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_item,parent,false))
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * A null or empty constraint skips the name search and returns only the
             * size-restricted list. Any other constraint scans the whole cards list, not the
             * currently shown subset.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val suggestions: ArrayList<Card>
                if (constraint == null || constraint.isEmpty()) {
                    suggestions = if(size!=0) getSized(size) else cards
                    Log.w("filter",suggestions.toString())
                } else {
                    // For example, with size 2 and constraint "Gold", a card named "gold plus"
                    // with sizeType "2" is kept. The same name with sizeType "3" is dropped.
                    suggestions = arrayListOf()
                    val filterPattern = constraint.toString().toLowerCase()
                    for (suggestion in cards) {
                        // The name match is a case-insensitive substring, and unless size is 0 (all
                        // cards) the sizeType must also equal the current size as text.
                        if (suggestion.name.toLowerCase().contains(filterPattern) && (size == 0 || suggestion.sizeType==this@CardAdapter.size.toString())) {
                            suggestions.add(suggestion)
                        }
                    }
                    Log.w("filter2",suggestions.toString())
                }
                val results = FilterResults()
                results.values = suggestions
                return results
            }

            /**
             * The displayed list is replaced and the whole view is refreshed. A null result leaves
             * the current list unchanged.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results != null) {
                    filtered_cards = results.values as ArrayList<Card>
                    Log.w("filter3",filtered_cards.toString())
                    notifyDataSetChanged()
                }
            }
        }
    }

    // A size of 0 means no size filter
    fun getSized(size: Int)=
        if (size==0) cards else cards.filter { it.sizeType==size.toString() }.run{
            // Copies the filtered result into a new ArrayList to match the ArrayList type of
            // filtered_cards. For example, size 3 keeps only cards whose sizeType is "3".
            ArrayList(this)
        }

    /**
     * Row count and binding both read filtered_cards, so positions index the filtered list rather
     * than cards.
     */
    override fun getItemCount() = filtered_cards.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(filtered_cards[position])
    }

}
