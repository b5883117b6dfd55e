/*
 * Runs the event search screen: every edit of the search field is passed to both event-list
 * fragments, and each one reloads its list when its query changes.
 */
package com.pelnenix.bearing.client.eventdirectory

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment
import com.pelnenix.bearing.widget.GuideActivity

/** The event directory: a search field over the current-and-upcoming and the past events lists. */
class EventDirectoryActivity : GuideActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.event_directory_activity)
        // Only afterTextChanged acts; the other two callbacks are empty but required by
        // TextWatcher.
        findViewById<EditText>(R.id.event_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Both lists get the same text on every change. Each cast expects the fragment in
                // that container to be a BaseEventListFragment.
                for (id in intArrayOf(R.id.current_events, R.id.past_events)) {
                    (supportFragmentManager.findFragmentById(id) as BaseEventListFragment).query = s?.toString()
                }
            }
        })
    }
}
