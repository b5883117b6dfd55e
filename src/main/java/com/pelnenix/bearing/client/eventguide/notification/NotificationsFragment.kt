/*
 * Lists the selected event's notifications in two-line rows, title over body, and then marks each
 * one read.
 */
package com.pelnenix.bearing.client.eventguide.notification

import android.os.Bundle
import android.view.View
import android.widget.SimpleAdapter
import androidx.fragment.app.ListFragment
import com.pelnenix.bearing.client.model.Notification

/** The selected event's notifications; showing them marks them read. */
class NotificationsFragment : ListFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val all = Notification.all()
        listAdapter = SimpleAdapter(requireContext(), all.map { mapOf("title" to it.title, "body" to it.body) },
            android.R.layout.simple_list_item_2, arrayOf("title", "body"), intArrayOf(android.R.id.text1, android.R.id.text2))
        // Every notification listed is marked read just by being shown. markRead itself skips
        // notifications that are already read.
        all.forEach { it.markRead() }
    }
}
