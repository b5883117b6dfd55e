package com.pelnenix.bearing.client.eventguide.guide.util

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event

object GuideHelper {
    /** A long press on [toolbar] shows the app version, the selected event and the hub URL. */
    fun addDiagnosticTool(toolbar: Toolbar) {
        toolbar.setOnLongClickListener {
            val context = it.context
            // versionName can be null, and then it shows as "null".
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            AlertDialog.Builder(context)
                .setMessage("Version: $version\nEvent: ${Event.getSelectedEventOid()}\nHub: ${PreferencesHelper.hubBaseUrl}")
                .setPositiveButton(android.R.string.ok, null)
                .show()
            // Returning true consumes the long press.
            true
        }
    }

    /** Puts [fragment] in [containerId] under [tag], replacing what is there. */
    fun exchangeChildFragmentByTag(fragmentManager: FragmentManager, fragment: Fragment, tag: String, containerId: Int) {
        // commit() is asynchronous, so the fragment is in place only once the transaction runs.
        // Committing after the state is saved throws.
        fragmentManager.beginTransaction().replace(containerId, fragment, tag).commit()
    }
}
