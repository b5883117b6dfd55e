/*
 * Lists one guide.json table of the selected event, named by the TABLE argument, with a bookmark
 * button on each row. onCreate reads the rows, marks each one bookmarked or not, and wraps them in
 * the adapter before any view exists. BookmarkHelper sets up each button.
 */
package com.pelnenix.bearing.client.eventguide.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter
import com.pelnenix.bearing.client.model.Bookmark
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.json.JSONArray
import org.json.JSONObject

/** The selected event's rows of one table, each with a bookmark button; a tap on a row opens its nx link. */
class EventListFragment : ListFragment() {
    private lateinit var helper: BookmarkHelper
    lateinit var adapter: ADataSourceAdapter
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments.
        val table = requireArguments().getString(TABLE).orEmpty()
        helper = BookmarkHelper(requireActivity(), table)
        // With no guide, no lists object or no array for the table, an empty array is used and the
        // list is empty.
        val rows = Event.readGuide()?.optJSONObject("lists")?.optJSONArray(table) ?: JSONArray()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val oid = row.optString("oid")
            // Each row gets favoriteOid: its own oid when bookmarked, otherwise JSON null. The
            // rows are changed in place before they reach the adapter.
            row.put("favoriteOid", if (Bookmark.isBookmarked(table, oid)) oid else JSONObject.NULL)
        }
        adapter = RowsAdapter(rows)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is built in onCreate, so a view rebuilt later reuses the same rows and
        // bookmark state.
        listAdapter = adapter
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val nxurl = adapter.getItem(position)?.optString("nxurl").orEmpty()
        if (nxurl.isNotEmpty()) {
            startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(requireContext(), nxurl))
        }
    }

    private inner class RowsAdapter(rows: JSONArray) : ADataSourceAdapter(rows) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.event_list_row, parent, false)
            val row = getItem(position)
            view.findViewById<TextView>(R.id.list_row_title).text = row?.optString("title")
            val button = view.findViewById<ImageButton>(R.id.list_row_bookmark)
            // Keeping the button unfocusable lets the row itself still receive list clicks.
            button.isFocusable = false
            helper.initButton(button)
            button.setOnClickListener(null)
            // loadBookmark's result sets the button's visibility, and the label copies it.
            // INVISIBLE keeps the space, so every row keeps the same layout.
            button.visibility = if (helper.loadBookmark(button, row, this)) View.VISIBLE else View.INVISIBLE
            view.findViewById<View>(R.id.list_row_bookmark_label).visibility = button.visibility
            return view
        }
    }

    companion object {
        const val TABLE = "table"
    }
}
