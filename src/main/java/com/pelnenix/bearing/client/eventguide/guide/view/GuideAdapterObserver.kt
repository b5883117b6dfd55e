/*
 * Watches the guide's card adapter and sets the collapsing toolbar's scroll flags from its item
 * count whenever onChanged is reported.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

/** The app bar collapses on scroll only while there are cards to scroll. */
class GuideAdapterObserver(private val recyclerView: RecyclerView, private val collapsingToolbar: CollapsingToolbarLayout) :
    RecyclerView.AdapterDataObserver() {
    override fun onChanged() {
        val params = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
        // With zero cards the flags are cleared, so the bar stays fixed. With any cards it scrolls
        // and stops once collapsed.
        params.scrollFlags = if ((recyclerView.adapter?.itemCount ?: 0) > 0)
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        else 0
        collapsingToolbar.layoutParams = params
    }
}
