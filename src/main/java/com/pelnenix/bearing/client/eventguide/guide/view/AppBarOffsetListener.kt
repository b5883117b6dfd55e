/*
 * Drives the guide header from the app bar's offset. The collapsed fraction scales each quick
 * link's icon size, top margin and title size, and fades the expanded content. Once fully
 * collapsed, the quick-links row is swapped for the toolbar. The scroll direction, last offset and
 * expanded flag are written back to the fragment.
 */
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

/** Sizes the quick links between the [specs] sizes as the app bar collapses; collapsed, [quickLinksToolbar] shows them. */
internal class AppBarOffsetListener(
    private val fragment: GuideFragment,
    private val expandedContent: LinearLayout?,
    private val quickLinks: LinearLayout?,
    private val quickLinksToolbar: Toolbar?,
    private val specs: GuideFragment.QuickLinksSpecs,
    marginLp: ViewGroup.MarginLayoutParams?,
    private val quickLinkViews: List<LinearLayout>?
) : AppBarLayout.OnOffsetChangedListener {
    /**
     * Read once from the given params. The icon margin shrinks from this value to 0 as the bar
     * collapses.
     */
    private val iconTopMargin = marginLp?.topMargin ?: 0

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val range = appBarLayout.totalScrollRange
        // Offsets are zero or negative, so abs gives the distance collapsed. For example, an
        // offset of -150 over a range of 300 gives 0.5, which yields the expanded icon size minus
        // half the collapse range and half the top margin. A range of 0 keeps the fraction at 0.
        val fraction = if (range > 0) minOf(1f, abs(verticalOffset).toFloat() / range) else 0f
        val iconSize = specs.iconExpandedDimension - (specs.iconCollapseRange * fraction).toInt()
        val topMargin = (iconTopMargin * (1 - fraction)).toInt()
        quickLinkViews?.forEach { link ->
            val icon = link.findViewById<View>(R.id.quick_link_icon)
            val params = icon.layoutParams as ViewGroup.MarginLayoutParams
            // Only a real change relayouts: the app bar reports its offset on every layout.
            if (params.width != iconSize || params.topMargin != topMargin) {
                params.width = iconSize
                params.height = iconSize
                params.topMargin = topMargin
                icon.layoutParams = params
            }
            link.findViewById<TextView>(R.id.quick_link_title)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, specs.textExpandedDimension - specs.textCollapseRange * fraction)
        }
        expandedContent?.alpha = 1 - fraction
        val collapsed = range > 0 && abs(verticalOffset) >= range
        quickLinks?.visibility = if (collapsed) View.INVISIBLE else View.VISIBLE
        quickLinksToolbar?.visibility = if (collapsed) View.VISIBLE else View.INVISIBLE

        // An offset more negative than the last one means the bar moved up since the previous
        // call.
        fragment.appBarLastScrolledDown = verticalOffset < fragment.appbarLastOffset
        fragment.appbarLastOffset = verticalOffset
        fragment.appBarExpanded = verticalOffset == 0
    }
}
