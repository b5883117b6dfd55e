/*
 * Adapts one guide.json extras section to NavigationItemsModel. It supplies the section title,
 * builds one list item from each entry's title and nxurl, and draws the header as a single text
 * view.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.view.util.ColorSetter
import org.json.JSONObject

/** One section of the event's extras (guide.json "extras"): a titled group of nx links. */
class ExtrasSectionModel(resources: Resources, event: Event, private val section: JSONObject) : NavigationItemsModel(resources, event) {
    override val headerViewLayoutRes: Int
        get() = android.R.layout.simple_expandable_list_item_1

    override val sectionTitle: String
        get() = section.optString("title")

    init {
        // Items are built at construction, so the model is full before any list asks for its
        // count.
        populateItems()
    }

    override fun populateItemsBuilder(): Builder {
        val builder = Builder()
        val items = section.optJSONArray("items")
        for (i in 0 until (items?.length() ?: 0)) {
            val item = items!!.getJSONObject(i)
            // An entry without a title or nxurl contributes an empty string, since optString
            // returns that for absent keys.
            builder.buildListItem(item.optString("title"), 0, item.optString("nxurl"))
        }
        return builder
    }

    override fun bindHeaderView(inflater: LayoutInflater?, convertView: View?, parent: ViewGroup?, colorSetter: ColorSetter?, isExpanded: Boolean): View {
        // A null inflater falls back to one from the parent's context. A recycled convertView is
        // assumed to be this same header layout.
        val header = (convertView ?: (inflater ?: LayoutInflater.from(parent!!.context)).inflate(headerViewLayoutRes, parent, false)) as TextView
        header.text = sectionTitle
        colorSetter?.applyHeaderColors(header)
        return header
    }
}
