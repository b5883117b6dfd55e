/*
 * Tests the event directory against HubStub data: ordering of current events, the past list, query
 * URLs, search, opening an event and a failed load. The helpers at the end are shared with other
 * tests. openDirectory builds the activity and waits until the current list's message text is
 * non-empty. message, list and oids reach into a list fragment through its container id,
 * current_events by default.
 */
package com.pelnenix.bearing.client.eventdirectory

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.pelnenix.bearing.HubRule
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment
import com.pelnenix.bearing.client.eventdirectory.event.PastEventsListFragment
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.waitUntil
import com.pelnenix.hub.HubStub
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventDirectoryActivityTest {
    @get:Rule
    val hub = HubRule()

    @Test
    fun listsCurrentSoonestFirstAndPastApart() {
        val activity = openDirectory().get()
        // Read without further waiting, because openDirectory already waited for the current
        // list's message.
        assertEquals(listOf("ev-current", "ev-code", "ev-login", "ev-soon", "ev-far"), activity.oids())
        // The past list loads on its own, so it is polled.
        waitUntil { activity.oids(R.id.past_events) == listOf("ev-past", "ev-archive") }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun urlPerWindowWithAndWithoutQuery() {
        PreferencesHelper.hubBaseUrl = "http://hub"
        // The fragments are created but never attached; only firstPageUrl is read from them.
        val current = CurrentAndFutureEventsListFragment()
        val past = PastEventsListFragment().apply { query = "Riverside" }
        // Read twice, to expect the same URL on a repeated read.
        repeat(2) {
            assertEquals("http://hub/api/v3/events?window=current", current.firstPageUrl)
            // With a query, the expected URL adds search and hidden=true, and the parameters
            // appear sorted by name.
            assertEquals("http://hub/api/v3/events?hidden=true&search=Riverside&window=past", past.firstPageUrl)
        }
    }

    @Test
    fun searchBringsHiddenInAndClearingRestores() {
        val activity = openDirectory().get()
        val search = activity.requireViewById<EditText>(R.id.event_search)
        search.setText("partner")
        // The search is expected to leave only ev-hidden in the current list and to show the past
        // list's empty message.
        waitUntil { activity.oids() == listOf("ev-hidden") && activity.message(R.id.past_events).isShown }
        assertEquals(activity.getString(R.string.directory_no_events), activity.message(R.id.past_events).text)
        search.setText("")
        // Clearing the search brings back the five current events listed in the first test.
        waitUntil { activity.oids().size == 5 }
    }

    @Test
    fun tapOnAnOpenEventDownloadsAndOpensIt() {
        val activity = openDirectory().get()
        activity.tap("ev-current")
        activity.assertGuideOpened("ev-current")
    }

    @Test
    fun unreachableHubShowsError() {
        // The hub is stopped before the directory opens, so the load fails; openDirectory still
        // returns because the error text is non-empty.
        hub.stub.stop()
        val activity = openDirectory().get()
        assertEquals(activity.getString(R.string.directory_events_load_error), activity.message().text)
    }
}

/** The directory once its current-events list has loaded. */
fun openDirectory() = Robolectric.buildActivity(EventDirectoryActivity::class.java).setup()
    .also { c -> waitUntil { c.get().message().text.isNotEmpty() } }

/**
 * requireViewById throws if either the container or the message view is missing.
 */
fun EventDirectoryActivity.message(id: Int = R.id.current_events): TextView = requireViewById<View>(id).requireViewById(R.id.event_list_message)

fun EventDirectoryActivity.list(id: Int = R.id.current_events): ListView = requireViewById<View>(id).requireViewById(R.id.event_list)

/**
 * Every adapter item is cast to LightWeightEvent.
 */
fun EventDirectoryActivity.oids(id: Int = R.id.current_events) = list(id).run { (0 until count).map { (getItemAtPosition(it) as LightWeightEvent).oid } }

/**
 * The click has no view and uses the oid's index in the current list as its position.
 */
fun EventDirectoryActivity.tap(oid: String) = list().performItemClick(null, oids().indexOf(oid), 0)

fun EventDirectoryActivity.byTag(tag: String) = supportFragmentManager.findFragmentByTag(tag)

/** Waits for the guide to be started on [oid], downloaded and selected. */
fun Activity.assertGuideOpened(oid: String) {
    // peek leaves the started intent in place, so the next line can still take it.
    waitUntil { shadowOf(this).peekNextStartedActivity() != null }
    assertEquals(EventGuideController::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
    assertTrue(Event.isDownloaded(oid))
    assertEquals(oid, Event.getSelectedEventOid())
}
