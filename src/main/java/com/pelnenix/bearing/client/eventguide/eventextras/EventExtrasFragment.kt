/*
 * Shows the selected event's guide.json extras in an expandable list, one ExtrasSectionModel per
 * group. The fragment observes every model and refreshes the adapter on any change. Each group's
 * starting expansion comes from its model, expand and collapse events go back to it, and every
 * model is told when the fragment stops. Child rows show each item's title.
 */
@file:OptIn(ExperimentalCoroutinesApi::class)

package com.pelnenix.bearing.client.eventguide.eventextras

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.view.util.ColorSetter
import kotlinx.coroutines.ExperimentalCoroutinesApi
import java.util.Observable
import java.util.Observer

/** The event's extras: one expandable group per section; a tap on an item opens its nx link. */
class EventExtrasFragment : Fragment(), Observer {
    /**
     * Replaced on each onCreateView. The adapter reads it by index, so group positions follow this
     * list's order.
     */
    private var models: List<NavigationItemsModel> = emptyList()
    private val colorSetter = ColorSetter()

    private val adapter = object : BaseExpandableListAdapter() {
        override fun getGroupCount() = models.size
        override fun getChildrenCount(group: Int) = models[group].count
        override fun getGroup(group: Int) = models[group]
        override fun getChild(group: Int, child: Int) = models[group].getItem(child)
        // Ids are just positions within the current data, which is why hasStableIds returns false.
        override fun getGroupId(group: Int) = group.toLong()
        override fun getChildId(group: Int, child: Int) = child.toLong()
        override fun hasStableIds() = false
        override fun isChildSelectable(group: Int, child: Int) = true

        override fun getGroupView(group: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View =
            models[group].bindHeaderView(LayoutInflater.from(parent.context), convertView, parent, colorSetter, isExpanded)

        override fun getChildView(group: Int, child: Int, isLast: Boolean, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given; otherwise it inflates the platform's
            // single-text row.
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            (view as TextView).text = getChild(group, child)?.optString("title")
            return view
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val event = Event.getSelectedEvent()
        val sections = Event.readGuide()?.optJSONArray("extras")
        // With no selected event or no extras array the list is empty and no model is observed.
        models = if (event == null || sections == null) emptyList()
        else (0 until sections.length()).map { ExtrasSectionModel(resources, event, sections.getJSONObject(it)) }
        models.forEach { it.addObserver(this) }
        val list = ExpandableListView(requireContext())
        list.setAdapter(adapter)
        // Groups are expanded only after the adapter is set, because expandGroup needs the group
        // to exist.
        models.forEachIndexed { group, model -> if (model.expandedState) list.expandGroup(group) }
        list.setOnGroupExpandListener { models[it].onExpanded() }
        list.setOnGroupCollapseListener { models[it].onCollapsed() }
        list.setOnChildClickListener { _, _, group, child, _ ->
            val nxurl = models[group].getItem(child)?.optString("nxurl").orEmpty()
            if (nxurl.isNotEmpty()) {
                startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(requireContext(), nxurl))
            }
            true
        }
        return list
    }

    /**
     * Runs when a model notifies its observers, and redraws all groups and children.
     */
    override fun update(o: Observable?, arg: Any?) = adapter.notifyDataSetChanged()

    override fun onStop() {
        super.onStop()
        models.forEach { it.onStop() }
    }
}
