/*
 * Pages a JSONArray of news items for a ViewPager. Each page is inflated only when the pager asks
 * for it and filled from that entry mapped onto Ads with Gson. The page view itself serves as the
 * key object, so isViewFromObject compares the two directly and destroyItem just removes the view.
 */
package com.galrelix.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.galrelix.R
import com.galrelix.helper.Constants
import com.galrelix.pojos.Ads
import org.json.JSONArray

/**
 * One page per news item: its text over its banner image from Constants.BANNER_URL.
 */
class NewsAdapter(var context: Context, var news: JSONArray) : PagerAdapter() {

    override fun getCount(): Int {
        return news.length()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.news_item, container, false)
        // optJSONObject gives the entry at position, which is written back to JSON text so that
        // Gson can map it onto Ads.
        val ad = Gson().fromJson("${news.optJSONObject(position)}", Ads::class.java)
        view.findViewById<TextView>(R.id.news_text).text = ad.text
        Glide.with(context)
            .load(Constants.BANNER_URL + ad.image)
            .apply(RequestOptions().placeholder(R.drawable.placeholder))
            .into(view.findViewById<ImageView>(R.id.news_image))
        // instantiateItem has to add the page to the container itself; the view it returns is the
        // key that destroyItem later removes.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
