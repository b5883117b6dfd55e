/*
 * A LinearLayout whose constructor works from code and from XML inflation.
 */
package com.pelnenix.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class StyledLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)
