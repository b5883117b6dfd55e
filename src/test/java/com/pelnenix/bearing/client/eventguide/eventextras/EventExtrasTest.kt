/*
 * Tests the extras screen and the item builder of NavigationItemsModel. The first test compares
 * every group title and the first item of each group with the extras array of the downloaded
 * guide. It also checks that each group is expanded, then clicks the first child. Probe is a
 * minimal model whose builder makes three items; builderRules checks how nxurl and res_id come out
 * and which items are kept.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import com.pelnenix.bearing.client.GuideScreenTestBase
import com.pelnenix.bearing.waitUntil
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.view.util.ColorSetter
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class EventExtrasTest : GuideScreenTestBase() {
    @Test
    fun screenListsSectionsAndOpensAnItem() {
        val activity = open("nx://sExtras")
        val list = activity.supportFragmentManager.fragments.filterIsInstance<EventExtrasFragment>().single().view as ExpandableListView
        val adapter = list.expandableListAdapter
        val extras = Event.readGuide()!!.getJSONArray("extras")
        // Loading counts as done once the group count matches and the last group has children.
        waitUntil { adapter.groupCount == extras.length() && adapter.getChildrenCount(extras.length() - 1) > 0 }
        for (g in 0 until extras.length()) {
            val items = extras.getJSONObject(g).getJSONArray("items")
            assertEquals(extras.getJSONObject(g).getString("title"), (adapter.getGroupView(g, true, null, list) as TextView).text.toString())
            assertTrue(list.isGroupExpanded(g))
            assertEquals(items.length(), adapter.getChildrenCount(g))
            assertEquals(items.getJSONObject(0).getString("title"), (adapter.getChildView(g, 0, false, null, list) as TextView).text.toString())
        }
        // Flat position 1 is the first child of group 0, because that group is expanded and its
        // header takes position 0.
        list.performItemClick(null, 1, 0)
        assertEquals(extras.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("nxurl"), shadowOf(activity).nextStartedActivity.dataString)
    }

    /**
     * Probe reads the selected event, which GuideScreenTestBase has set up.
     */
    private class Probe : NavigationItemsModel(RuntimeEnvironment.getApplication().resources, Event.getSelectedEvent()!!) {
        var spare: JSONObject? = null
        override val headerViewLayoutRes = 0
        override val sectionTitle = ""

        init {
            populateItems()
        }

        /**
         * The third item is built with false and kept only in spare; a count of 2 shows it is not
         * added to the list.
         */
        override fun populateItemsBuilder() = Builder().apply {
            buildListItem("Venue", 7, "/sList/activities")
            buildListItem("Soon", 0, "")
            spare = buildListItem("Spare", 0, "sExtras", false)
        }

        override fun bindHeaderView(inflater: LayoutInflater?, convertView: View?, parent: ViewGroup?, colorSetter: ColorSetter?, isExpanded: Boolean) = View(null)
    }

    @Test
    fun builderRules() {
        val probe = Probe()
        waitUntil { probe.count == 2 }
        assertEquals("nx://sList/activities", probe.getItem(0)!!.getString("nxurl"))
        assertEquals(7, probe.getItem(0)!!.getInt("res_id"))
        assertEquals("", probe.getItem(1)!!.getString("nxurl"))
        assertEquals("nx://sExtras", probe.spare!!.getString("nxurl"))
        // Asking past the last item gives null.
        assertNull(probe.getItem(2))
    }
}
