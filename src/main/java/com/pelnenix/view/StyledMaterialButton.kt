/*
 * A MaterialButton whose background tint can be set from a color resource. The resource is
 * resolved against the button's context and applied as a single-color ColorStateList for every
 * state.
 */
package com.pelnenix.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

class StyledMaterialButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialButton(context, attrs) {
    fun setStyledBackgroundColor(@ColorRes colorRes: Int) {
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
    }
}
