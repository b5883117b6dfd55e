/*
 * Shows the selected event's banner texts in one text view, one banner per line, and hides the
 * view when the text is empty.
 */
package com.pelnenix.bearing.client.eventguide.banner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Event

/** The selected event's banners; with `showBannerMargin` it keeps its own top margin. */
class BannerFragment : Fragment() {
    companion object {
        const val BANNER_TAG = "banner"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.banner_layout, container, false) as TextView
        val banners = Event.readGuide()?.optJSONArray("banners")
        // With no guide or no banners the range is empty, so the text is empty and the !! is never
        // reached. For example, banners with texts A and B give two lines.
        view.text = (0 until (banners?.length() ?: 0)).joinToString("\n") { banners!!.getJSONObject(it).optString("text") }
        view.visibility = if (view.text.isEmpty()) View.GONE else View.VISIBLE
        // The margin is 8 dp in pixels, for example 16 px at density 2. It is set only when the
        // inflated params allow margins.
        if (arguments?.getBoolean("showBannerMargin") == true) {
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = (8 * resources.displayMetrics.density).toInt()
        }
        return view
    }
}
