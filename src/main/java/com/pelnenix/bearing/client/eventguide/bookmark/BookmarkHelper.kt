/*
 * Keeps bookmark state for list rows and single items in step with local storage and the server.
 * The companion sends POST or DELETE requests to the bookmark endpoint as retryable requests keyed
 * by the selected event's oid, and it logs analytics only when a bookmark is created. For list
 * rows, initButton puts a BookmarkMetadata tag on the button and loadBookmark fills it from the
 * row JSON. A click then toggles the stored bookmark, updates the button and the JSON, and
 * refreshes the adapter. Call initButton before loadBookmark, or loadBookmark finds no tag and
 * returns false.
 */
package com.pelnenix.bearing.client.eventguide.bookmark

import android.view.View
import android.widget.ImageButton

import androidx.annotation.WorkerThread
import androidx.fragment.app.FragmentActivity

import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Bookmark
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Encapsulates all the logic required to handle bookmarks.
 *
 */
class BookmarkHelper(
    val context: FragmentActivity? = null,
    val tableName: String? = null,
    val buttonResource: Int = 0
) {

    companion object {
        private val TAG = BookmarkHelper::class.java.simpleName

        @JvmStatic
        fun logMetric(created: Boolean, context: TrackedParameterContext, entityTableName: String?, entityOid: String?): TrackedActionType? {
            val actionType: TrackedActionType? =
                if (created) TrackedActionType.EVENT_BOOKMARK_CREATED else null

            actionType?.let {
                AnalyticsEngine.logBookmarkMetrics(it, context, entityTableName, entityOid)
            }
            return actionType
        }

        @JvmStatic
        fun sendDelete(bookmark: Bookmark) {
            // The DELETE runs inside work() under a labelled name, while sendPost runs directly on
            // the caller's thread.
            work("Deleting bookmark: $bookmark") {
                val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).toString()
                CompassHttpClient.getInstance().delete(url, bookmark.syncable, null).retryable(Event.getSelectedEventOid()).dispatch(null)
            }
        }

        @JvmStatic
        fun sendPost(bookmark: Bookmark) {
            val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).toString()
            CompassHttpClient.getInstance().post(url, bookmark.syncable, null).retryable(Event.getSelectedEventOid()).dispatch(null)
        }

        /**
         * Helper function for toggling between sending a POST or DELETE HTTP method to Compass Service.
         *
         * @param bookmark Syncable payload.
         * @param isBookmark true, if bookmark should be created
         */
        @JvmStatic
        fun toggleBookmark(bookmark: Bookmark, isBookmark: Boolean) {
            // true sends a POST to create the bookmark, and false sends a DELETE to remove it.
            if (isBookmark) {
                sendPost(bookmark)
            } else {
                sendDelete(bookmark)
            }
        }
    }

    /**
     * Found on the first click through the fragment tagged "access_handler", then kept for later
     * clicks.
     */
    var accessHandler: AccessHandler? = null

    /**
     * Stored as the button tag, so that a click knows which row oid to toggle.
     */
    class BookmarkMetadata(var oid: String? = null)

    /**
     * Determines whether the map represents a bookmarked value or not.
     *
     * @return true if the map represents a bookmark.
     */
    fun isBookmark(item: JSONObject?): Boolean {
        /**
         * JSONObject.isNull is also true for a missing key, so a row without favoriteOid counts as
         * not bookmarked.
         */
        return item != null && !item.isNull("favoriteOid")
    }

    fun toggleBookmark(oid: String?): Boolean {
        // A null or empty oid returns false without touching storage, so the button shows as
        // unselected.
        if (oid != null && oid.isNotEmpty()) {
            return Bookmark.toggleBookmark(tableName, oid)
        }

        return false
    }

    fun initButton(bookmark: ImageButton) {
        bookmark.tag = BookmarkMetadata()
    }

    fun loadBookmark(bookmarkButton: ImageButton?, item: JSONObject?, adapter: ADataSourceAdapter): Boolean {
        if (bookmarkButton == null || item == null) {
            return false
        }

        // Rows without a favoriteOid key get no click listener.
        if (!item.has("favoriteOid")) {
            return false
        }

        // The cast throws if the tag holds anything other than BookmarkMetadata.
        val metaData = bookmarkButton.tag as BookmarkMetadata?

        if (metaData != null) {
            // optString gives an empty string when oid is missing, and toggleBookmark then returns
            // false.
            metaData.oid = item.optString("oid")
            bookmarkButton.isSelected = isBookmark(item)
            bookmarkButton.setOnClickListener (BookmarkListener(adapter, item))
            return true
        }

        return false
    }

    inner class BookmarkListener(private var adapter: ADataSourceAdapter, private val item: JSONObject) : View.OnClickListener {

        override fun onClick(view: View) {
            if (accessHandler == null) {
                accessHandler = context?.supportFragmentManager?.findFragmentByTag("access_handler") as AccessHandler?
            }

            // The login redirect is requested on every click, before the toggle is made.
            accessHandler?.redirectToLoginPage(true, "loginToSyncBookmarks", null, null)

            handleBookmarkSelection(view)

            try {
                // Flips the row's flag so that a later bind matches: JSON null becomes true, and
                // any other value becomes JSON null. The flip uses the old JSON value, not the
                // result of toggleBookmark.
                val favoriteOid = if (item.opt("favoriteOid") == JSONObject.NULL) true else JSONObject.NULL
                item.remove("favoriteOid")
                item.put("favoriteOid", favoriteOid)
            } catch (e: JSONException) {
                // Don't worry about handling the exception.
            }

            // The refresh rebinds the rows, and loadBookmark reads the updated item.
            adapter.notifyDataSetChanged()
        }

        private fun handleBookmarkSelection(view: View) {
            // Throws if the listener is attached to anything other than an ImageButton.
            val bookmarkButton = view as ImageButton
            val metaData = view.getTag() as BookmarkMetadata?

            if (metaData == null) {
                return
            }

            // The stored result drives both the analytics entry and the button state.
            val isBookmarked = toggleBookmark(metaData.oid)
            logMetric(isBookmarked, TrackedParameterContext.ACTION_CONTEXT_LIST, tableName, metaData.oid)
            bookmarkButton.isSelected = isBookmarked
        }
    }

    /**
     * Blocks while the bookmark is written and synced, so call it off the main thread, as
     * toggleBookmarkSingleAsync does.
     */
    @WorkerThread
    fun bookmarkSingle(tableName: String, oid: String): Boolean {
        // The activity-tracks list is notified after the write, whatever the result.
        return Bookmark.createBookmarkAndSync(tableName, oid).also { notifyActivityTrackChanged() }
    }

    @WorkerThread
    fun unBookmarkSingle(tableName: String, oid: String): Boolean {
        return Bookmark.deleteBookmarkAndSync(tableName, oid).also { notifyActivityTrackChanged() }
    }

    private fun notifyActivityTrackChanged() {
        val event = Event.getSelectedEvent()
        // With no selected event there is no list URI to build, so no notification is sent.
        if (event != null) {
            ApplicationDelegate.getContext().contentResolver.notifyChange(
                EventContentProvider.buildListUri(event, "activity-tracks").build(), null
            )
        }
    }

    fun toggleBookmarkSingleAsync(tableName: String, oid: String, intentToBookmark: Boolean) {
        // Each call makes a new scope with its own Job. Nothing here cancels it or reads its
        // result, so the write runs on after the caller is gone.
        val coroutineScope = CoroutineScope(
            Dispatchers.IO + Job() + CoroutineName("toggleBookmark")
        )

        coroutineScope.launch {
            if (intentToBookmark) {
                bookmarkSingle(tableName, oid)
            } else {
                unBookmarkSingle(tableName, oid)
            }
        }
    }

}
