package com.pelnenix.bearing.client.navigation.access

import android.app.Dialog
import android.view.View
import android.view.WindowManager

/** Shows the soft keyboard while the code field has the focus. */
class EventCodeFocusListener(private val dialog: Dialog) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Losing focus leaves the mode as set; the keyboard is not hidden here.
        if (hasFocus) {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }
}
