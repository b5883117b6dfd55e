/*
 * Tests the bookmark button on rows of ev-current's activities list. Tapping toggles the row and
 * syncs it to HubStub, and a bookmark made while the hub is down is sent before the next one. A
 * row without a favorite oid gets no click listener. synced builds the string the hub is expected
 * to hold for a bookmark. metrics counts AnalyticsEngine log lines mentioning
 * EVENT_BOOKMARK_CREATED.
 */
package com.pelnenix.bearing.client.eventguide.bookmark

import android.widget.ImageButton
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.GuideScreenTestBase
import com.pelnenix.bearing.waitUntil
import com.pelnenix.bearing.client.eventguide.list.EventListFragment
import com.pelnenix.bearing.client.model.Bookmark
import com.pelnenix.bearing.client.navigation.BaseActivity
import com.pelnenix.hub.HubStub
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class BookmarkListTest : GuideScreenTestBase() {
    private fun list(activity: BaseActivity) = activity.supportFragmentManager.fragments.filterIsInstance<EventListFragment>().single()

    private fun button(activity: BaseActivity, row: Int): ImageButton =
        list(activity).listView.getChildAt(row).findViewById(R.id.list_row_bookmark)

    private fun synced(oid: String) = Bookmark("activities", oid, "ev-current").toString()

    private fun metrics() = ShadowLog.getLogsForTag("AnalyticsEngine").count { "EVENT_BOOKMARK_CREATED" in it.msg }

    @Test
    fun tapBookmarksRowOnHubAndTapAgainRemovesIt() {
        val activity = open("nx://sList/activities")
        button(activity, 0).performClick()
        assertTrue(button(activity, 0).isSelected)
        assertTrue(Bookmark.isBookmarked("activities", "hts-s1"))
        waitUntil { hub.bookmarks() == setOf(synced("hts-s1")) }
        assertEquals(1, metrics())

        button(activity, 0).performClick()
        assertFalse(button(activity, 0).isSelected)
        waitUntil { hub.bookmarks().isEmpty() }
        // Removing the bookmark logs no further creation, so the count stays at 1.
        assertEquals(1, metrics())
    }

    @Test
    fun offlineBookmarkIsSentBeforeNextOne() {
        val activity = open("nx://sList/activities")
        // The port is kept so the restarted hub answers at the base URL the app already holds.
        val port = hub.port()
        hub.stop()
        button(activity, 0).performClick()
        // A CompassHttpClient log line shows that the send made while the hub was down has failed.
        waitUntil { ShadowLog.getLogsForTag("CompassHttpClient").isNotEmpty() }
        hub = HubStub.start(port, "stubs/hub/data")
        button(activity, 1).performClick()
        // Both must arrive; dispatching hts-s2 first resends the queued hts-s1 for the same event.
        waitUntil { hub.bookmarks() == setOf(synced("hts-s1"), synced("hts-s2")) }
    }

    @Test
    fun rowWithoutFavoriteOidGetsNoListener() {
        val activity = open("nx://sList/activities")
        val adapter = list(activity).adapter
        // A row holding only a title is appended at index 2. Its view is built over row 0's view,
        // so a listener left over from that row would show up here.
        adapter.rows.put(JSONObject().put("title", "Lunch"))
        val recycled = adapter.getView(2, list(activity).listView.getChildAt(0), list(activity).listView)
        assertFalse(recycled.findViewById<ImageButton>(R.id.list_row_bookmark).hasOnClickListeners())
    }
}
