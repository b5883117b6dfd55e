/*
 * Sets a header TextView's background and text colour from the list section header colour
 * resources, resolved against the view's own context.
 */
package com.pelnenix.bearing.client.view.util

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelnenix.bearing.R

/** Gives a section header the list's header colours. */
class ColorSetter {
    fun applyHeaderColors(header: TextView) {
        header.setBackgroundColor(ContextCompat.getColor(header.context, R.color.list_section_header_base))
        header.setTextColor(ContextCompat.getColor(header.context, R.color.list_section_header_text))
    }
}
