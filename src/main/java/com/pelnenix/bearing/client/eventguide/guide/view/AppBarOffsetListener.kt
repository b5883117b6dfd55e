package com.pelnenix.bearing.client.eventguide.guide.view

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.pelnenix.bearing.R
import kotlin.math.abs

/**
 * Shrinks the quick links' icons and titles between the [specs] sizes as the app bar collapses,
 * fades the expanded content, and shows [quickLinksToolbar] once fully collapsed.
 */
internal class AppBarOffsetListener(
    private val fragment: GuideFragment,
    private val expandedContent: LinearLayout?,
    private val quickLinks: LinearLayout?,
    private val quickLinksToolbar: Toolbar?,
    private val specs: GuideFragment.QuickLinksSpecs,
    private val marginLp: ViewGroup.MarginLayoutParams?,
    private val quickLinkViews: List<LinearLayout>?
) : AppBarLayout.OnOffsetChangedListener {
    private val iconTopMargin = marginLp?.topMargin ?: 0

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val range = appBarLayout.totalScrollRange
        val fraction = if (range > 0) abs(verticalOffset).toFloat() / range else 0f
        val iconSize = specs.iconExpandedDimension - (specs.iconCollapseRange * fraction).toInt()
        quickLinkViews?.forEach { link ->
            link.findViewById<View>(R.id.quick_link_icon)?.let { icon ->
                (icon.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    width = iconSize
                    height = iconSize
                    topMargin = (iconTopMargin * (1 - fraction)).toInt()
                }
                icon.requestLayout()
            }
            link.findViewById<TextView>(R.id.quick_link_title)
                ?.setTextSize(TypedValue.COMPLEX_UNIT_PX, specs.textExpandedDimension - specs.textCollapseRange * fraction)
        }
        expandedContent?.alpha = 1 - fraction
        val collapsed = range > 0 && abs(verticalOffset) >= range
        quickLinks?.visibility = if (collapsed) View.INVISIBLE else View.VISIBLE
        quickLinksToolbar?.visibility = if (collapsed) View.VISIBLE else View.INVISIBLE

        fragment.appBarLastScrolledDown = verticalOffset < fragment.appbarLastOffset
        fragment.appbarLastOffset = verticalOffset
        fragment.appBarExpanded = verticalOffset == 0
    }
}
