/*
 * Tests the event guide home screen. For a downloaded event it checks the cards and the
 * notification badge, and with no event selected it checks the redirect to the directory. It also
 * checks that the countdown shows only before the start, that the first sync either loads cards or
 * ends the spinner, and that the badge caps at 99+. select picks a one-day event starting a given
 * number of days from now. launch builds EventGuideController and records its controller, and
 * after each test every recorded controller is paused.
 */
package com.pelnenix.bearing.client.eventguide.guide

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnenix.bearing.HubRule
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.EventDirectoryActivity
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.util.file.FileManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.Date
import com.pelnenix.bearing.waitUntil

@RunWith(RobolectricTestRunner::class)
class GuideFragmentTest {
    @get:Rule
    val hub = HubRule()
    /**
     * Filled by launch so that stop can pause every controller a test created.
     */
    private val launched = mutableListOf<ActivityController<EventGuideController>>()

    @After
    fun stop() {
        launched.forEach { it.pause() }
    }

    private fun select(oid: String, startInDays: Int) {
        // The L keeps the product in Long: 30 × 86,400,000 = 2,592,000,000, which exceeds Int's
        // range. -1 puts the start one day before now.
        val start = System.currentTimeMillis() + startInDays * 86_400_000L
        Event.select(LightWeightEvent(oid, "Event $oid", Date(start), Date(start + 86_400_000L), false, false))
    }

    private fun launch() = Robolectric.buildActivity(EventGuideController::class.java).also { launched += it }.setup().get()

    private fun EventGuideController.cards() = findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount
    private fun EventGuideController.badge() = findViewById<TextView>(R.id.notifications_badge_count)
    private fun EventGuideController.refreshing() = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_container).isRefreshing

    @Test
    fun downloadedEventShowsItsCardsAndBadge() {
        select("ev-current", -1)
        assertNull(Event.download("ev-current"))
        val guide = launch()
        // The hub data for ev-current is expected to give three cards and a badge of 2.
        waitUntil { guide.cards() == 3 && guide.badge()?.text == "2" }
        assertEquals("Event ev-current", guide.findViewById<TextView>(R.id.event_name).text)
        val card = guide.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Welcome", card.findViewById<TextView>(R.id.card_title).text)
        card.performClick()
        assertEquals("nx://sExtras", shadowOf(guide).nextStartedActivity.dataString)
    }

    @Test
    fun noEventOpensTheDirectory() {
        // No select call, so the guide is launched with no event chosen here.
        val guide = launch()
        assertEquals(EventDirectoryActivity::class.java.name, shadowOf(guide).nextStartedActivity.component?.className)
    }

    @Test
    fun countdownOnlyBeforeTheStart() {
        select("ev-soon", 30)
        PreferencesHelper.setEventGuideFirstSyncComplete("ev-soon", true)
        val soon = launch()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, soon.findViewById<View>(R.id.event_countdown_layout).visibility)
        // Expected text is "Starts in 29 d 23 h": 30 days ahead, less the time that passed since
        // select, truncates below 30 d.
        assertTrue(soon.findViewById<TextView>(R.id.countdown_text).text.startsWith("Starts in 29 d 23 h"))
        select("ev-current", -1)
        PreferencesHelper.setEventGuideFirstSyncComplete("ev-current", true)
        // Once the event has started, the countdown layout is gone.
        assertEquals(View.GONE, launch().findViewById<View>(R.id.event_countdown_layout).visibility)
    }

    @Test
    fun firstSyncBroadcastLoadsTheCards() {
        select("ev-current", -1)
        val guide = launch()
        // ev-current is downloaded only after the spinner shows; three cards and a stopped spinner
        // are then expected.
        waitUntil { guide.refreshing() }
        assertNull(Event.download("ev-current"))
        waitUntil { guide.cards() == 3 && !guide.refreshing() }
    }

    @Test
    fun firstSyncFallbackEndsTheSpinner() {
        select("ev-current", -1)
        val guide = launch()
        waitUntil { guide.refreshing() }
        // With no download, the first-sync flag is expected to be set and the spinner to stop with
        // zero cards.
        waitUntil { PreferencesHelper.isEventGuideFirstSyncComplete("ev-current") && !guide.refreshing() }
        assertEquals(0, guide.cards())
    }

    @Test
    fun badgeCapsAt99AndGoesOnceRead() {
        select("ev-many", -1)
        PreferencesHelper.setEventGuideFirstSyncComplete("ev-many", true)
        // 100 notifications, n1 to n100, which is one more than 99, so the badge should read 99+.
        val notifications = JSONArray((1..100).map { JSONObject().put("oid", "n$it").put("title", "N$it") })
        // guide.json is written straight into the event's asset folder, with no download from the
        // hub.
        File(FileManager.getEventAssetAbsolutePath("ev-many")).apply { mkdirs() }
            .resolve("guide.json").writeText(JSONObject().put("notifications", notifications).toString())
        val guide = launch()
        waitUntil { guide.badge()?.text == "99+" && guide.badge().visibility == View.VISIBLE }
        // Once all notifications are marked read, the badge is expected to hide.
        Notification.all().forEach { it.markRead() }
        waitUntil { guide.badge().visibility == View.GONE }
    }
}
