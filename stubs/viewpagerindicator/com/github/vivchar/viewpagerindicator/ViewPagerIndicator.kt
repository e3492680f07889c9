// Stand-in for com.github.vivchar.viewpagerindicator.ViewPagerIndicator, written from this app's
// callers: one dot per page of a ViewPager, the current page filled, the others outlined.
package com.github.vivchar.viewpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Draws one dot per ViewPager page with fixed white colour, 4dp radius and 8dp gap;
 * setupWithViewPager moves the page listener off any earlier pager and reads the page count only
 * then, and attrs go only to View.
 */
class ViewPagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val radius = 4f * density
    private val gap = 8f * density
    private val filled = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val outlined = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
    }

    private var pager: ViewPager? = null
    var count = 0
        private set
    var selected = 0
        private set

    private val listener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            selected = position
            invalidate()
        }
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(listener)
        pager = viewPager
        viewPager.addOnPageChangeListener(listener)
        count = viewPager.adapter?.count ?: 0
        selected = viewPager.currentItem
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = (count * 2 * radius + (count - 1).coerceAtLeast(0) * gap + 2 * density).toInt()
        val h = (2 * radius + 2 * density).toInt()
        setMeasuredDimension(
            resolveSize(w + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(h + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count == 0) return
        val total = count * 2 * radius + (count - 1) * gap
        var cx = paddingLeft + (width - paddingLeft - paddingRight - total) / 2f + radius
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            canvas.drawCircle(cx, cy, if (i == selected) radius else radius - outlined.strokeWidth / 2, if (i == selected) filled else outlined)
            cx += 2 * radius + gap
        }
    }
}
