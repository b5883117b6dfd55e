package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.util.coroutines.work
import org.json.JSONObject

/** A bookmark of one row of the selected event, kept as a set of "table/oid" in the preferences per event. */
class Bookmark(val table: String?, val entityOid: String, val eventOid: String) {
    val syncable: JSONObject
        get() = JSONObject().put("table", table).put("entityOid", entityOid).put("eventOid", eventOid)

    override fun toString() = syncable.toString()

    companion object {
        // One string set per event, so each event shows only its own bookmarks.
        private fun key(eventOid: String?) = "bookmarks_$eventOid"

        private fun stored(eventOid: String?): Set<String> =
            PreferencesHelper.preferences.getStringSet(key(eventOid), null) ?: emptySet()

        // Entries are "table/oid"; a null table is stored as "null/oid".
        @JvmStatic
        fun isBookmarked(table: String?, oid: String) = "$table/$oid" in stored(Event.getSelectedEventOid())

        /** Stores or removes the bookmark locally; null when no event is selected. */
        private fun store(table: String?, oid: String, bookmarked: Boolean): Bookmark? {
            // With no selected event nothing is stored, and the callers return false.
            val eventOid = Event.getSelectedEventOid() ?: return null
            // Copied first, because the set from getStringSet must not be modified in place.
            val set = stored(eventOid).toMutableSet()
            // Adding an entry already present, or removing an absent one, leaves the set as it
            // was.
            if (bookmarked) set.add("$table/$oid") else set.remove("$table/$oid")
            PreferencesHelper.preferences.edit().putStringSet(key(eventOid), set).apply()
            return Bookmark(table, oid, eventOid)
        }

        /** Flips the bookmark and syncs it off the main thread; true when it is now bookmarked. */
        @JvmStatic
        fun toggleBookmark(table: String?, oid: String): Boolean {
            // The local state flips at once. The hub is told afterwards in the work block, and its
            // outcome does not change the return value.
            val bookmarked = !isBookmarked(table, oid)
            val bookmark = store(table, oid, bookmarked) ?: return false
            work("Syncing bookmark $bookmark") { BookmarkHelper.toggleBookmark(bookmark, bookmarked) }
            return bookmarked
        }

        // Unlike toggleBookmark, this syncs on the calling thread. It returns true once the
        // bookmark is stored and the sync call returns.
        private fun storeAndSync(table: String, oid: String, bookmarked: Boolean): Boolean {
            val bookmark = store(table, oid, bookmarked) ?: return false
            BookmarkHelper.toggleBookmark(bookmark, bookmarked)
            return true
        }

        @JvmStatic
        fun createBookmarkAndSync(table: String, oid: String) = storeAndSync(table, oid, true)

        @JvmStatic
        fun deleteBookmarkAndSync(table: String, oid: String) = storeAndSync(table, oid, false)
    }
}
