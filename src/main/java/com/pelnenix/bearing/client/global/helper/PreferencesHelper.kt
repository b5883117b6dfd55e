package com.pelnenix.bearing.client.global.helper

import android.content.SharedPreferences
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate

object PreferencesHelper {
    /**
     * Suffixed with the event oid, so each event keeps its own first-sync flag; an unset flag
     * reads as false.
     */
    private const val FIRST_SYNC = "event_guide_first_sync_complete_"
    private const val SELECTED_EVENT = "selected_event"
    private const val HUB_URL = "hub_base_url"

    /**
     * The "bearing" file in private mode (0). Every key of this object and of the models lives in
     * it.
     */
    @JvmStatic
    val preferences: SharedPreferences
        get() = ApplicationDelegate.getContext().getSharedPreferences("bearing", 0)

    @JvmStatic
    fun isEventGuideFirstSyncComplete(eventOid: String): Boolean = preferences.getBoolean(FIRST_SYNC + eventOid, false)

    @JvmStatic
    fun setEventGuideFirstSyncComplete(eventOid: String, complete: Boolean) {
        // apply() writes in the background; a read right after, in this process, already sees the
        // new value.
        preferences.edit().putBoolean(FIRST_SYNC + eventOid, complete).apply()
    }

    /** The selected event, as the directory entry's JSON; null when none is selected. */
    @JvmStatic
    var selectedEventJson: String?
        get() = preferences.getString(SELECTED_EVENT, null)
        set(value) = preferences.edit().putString(SELECTED_EVENT, value).apply()

    /** The hub's base URL: the setting when one is made, else the `hub_base_url` resource. */
    @JvmStatic
    var hubBaseUrl: String
        get() = preferences.getString(HUB_URL, null) ?: ApplicationDelegate.getContext().getString(R.string.hub_base_url)
        set(value) = preferences.edit().putString(HUB_URL, value).apply()
}
