/*
 * Wraps one entry of the guide's notifications array and keeps its read flag in the preferences,
 * keyed by the notification's oid. all() builds a fresh list from guide.json on each call.
 * markRead stores the flag and notifies every observer registered on the shared companion
 * observable.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import org.json.JSONObject
import java.util.Observable
import java.util.Observer

/** A notification of the selected event, from its `guide.json`, with its read state. */
class Notification(val json: JSONObject) {
    val oid: String get() = json.optString("oid")
    val title: String get() = json.optString("title")
    val body: String get() = json.optString("body")
    /**
     * Read from the preferences on every access, so all instances with the same oid agree.
     */
    val isRead: Boolean get() = PreferencesHelper.preferences.getBoolean(READ + oid, false)

    fun markRead() {
        // Observers hear only a change from unread to read; a second call does nothing.
        if (!isRead) {
            PreferencesHelper.preferences.edit().putBoolean(READ + oid, true).apply()
            stateChanged.changed()
        }
    }

    private class StateObservable : Observable() {
        fun changed() {
            // java.util.Observable sends nothing from notifyObservers unless setChanged was called
            // first.
            setChanged()
            notifyObservers()
        }
    }

    companion object {
        private const val READ = "notification_read_"
        private val stateChanged = StateObservable()

        @JvmStatic
        fun all(): List<Notification> {
            // No selected event, no downloaded guide and no notifications array each give an empty
            // list.
            val array = Event.readGuide()?.optJSONArray("notifications") ?: return emptyList()
            return (0 until array.length()).map { Notification(array.getJSONObject(it)) }
        }

        @JvmStatic
        fun registerStateChangeObserver(observer: Observer) = stateChanged.addObserver(observer)

        @JvmStatic
        fun unregisterStateChangeObserver(observer: Observer) = stateChanged.deleteObserver(observer)
    }
}
