/*
 * An AppCompatImageView whose constructor works from code and from XML inflation.
 */
package com.pelnenix.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class StyledTintableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)
