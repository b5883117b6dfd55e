/*
 * Shows events from a loader the subclass supplies, and opens the one tapped. onViewCreated builds
 * the adapter and list, then starts the loader under the subclass's id. onLoadFinished refills the
 * adapter and picks the empty-list message, and setting query restarts the loader. A tap leads to
 * an access-code dialog, a login prompt, or a background download followed by selecting the event
 * and starting the guide, checked in that order.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.SecureLoginPromptFragment
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext

/** A list of the hub's events, loaded by the subclass's loader; a tap opens the event. */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class BaseEventListFragment : Fragment(), LoaderManager.LoaderCallbacks<List<Any>> {
    /** The search text; a change reloads the list. */
    var query: String? = null
        set(value) {
            field = value
            // Before the view exists there is no adapter or started loader yet, so the value is
            // only stored until onViewCreated calls initLoader.
            if (view != null) {
                LoaderManager.getInstance(this).restartLoader(getLoaderId(), null, this)
            }
        }

    /** A fresh builder on each read. */
    val baseEventDirectoryUrl: Uri.Builder
        get() = Uri.parse(CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENTS_DIRECTORY_URL).toString()).buildUpon()

    abstract val metricContext: TrackedParameterContext

    /**
     * Called from onCreateLoader. Its result must be either the events or a list whose first item
     * is an ErrorHttpResult, as onLoadFinished expects.
     */
    abstract fun createLoader(): Loader<List<Any>>

    abstract fun getLoaderId(): Int

    private lateinit var adapter: ArrayAdapter<LightWeightEvent>
    /**
     * Held only between onViewCreated and onDestroyView; onLoadFinished uses ?. so a result that
     * arrives with no view sets no message.
     */
    private var messageView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.event_list_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = object : ArrayAdapter<LightWeightEvent>(view.context, R.layout.event_list_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = convertView ?: layoutInflater.inflate(R.layout.event_list_item, parent, false)
                val event = getItem(position)!!
                item.findViewById<TextView>(R.id.event_name).text = event.name
                item.findViewById<TextView>(R.id.event_dates).text = DateUtils.formatDateRange(context,
                    event.startDatetime.time, event.endDatetime.time, DateUtils.FORMAT_SHOW_DATE)
                return item
            }
        }
        messageView = view.findViewById(R.id.event_list_message)
        view.findViewById<ListView>(R.id.event_list).apply {
            adapter = this@BaseEventListFragment.adapter
            // The message view replaces the list whenever the adapter is empty, which covers both
            // no events and a failed load.
            emptyView = messageView
            setOnItemClickListener { _, _, position, _ -> open(this@BaseEventListFragment.adapter.getItem(position)!!) }
        }
        LoaderManager.getInstance(this).initLoader(getLoaderId(), null, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        messageView = null
    }

    override fun onCreateLoader(id: Int, args: Bundle?) = createLoader()

    /** [data] holds the events, or the hub's ErrorHttpResult alone. */
    override fun onLoadFinished(loader: Loader<List<Any>>, data: List<Any>) {
        // A failed load arrives as a list whose only item is the error. An empty list therefore
        // counts as no events, not as a failure.
        val failed = data.firstOrNull() is ErrorHttpResult
        messageView?.setText(if (failed) R.string.directory_events_load_error else R.string.directory_no_events)
        adapter.clear()
        // Only events reach the adapter, so a failed load leaves it empty and the error message
        // shows.
        adapter.addAll(data.filterIsInstance<LightWeightEvent>())
    }

    override fun onLoaderReset(loader: Loader<List<Any>>) {
        adapter.clear()
    }

    private fun open(event: LightWeightEvent) {
        // The access code is checked before login, so an event that needs both shows only the
        // access dialog.
        if (event.requiresAccessCode) {
            CheckEventAccessDialog.newInstance(event, metricContext, Event.isDownloaded(event.oid))
                .show(parentFragmentManager, ACCESS_DIALOG_TAG)
        } else if (event.requiresLogin) {
            SecureLoginPromptFragment.newInstance(event).show(parentFragmentManager, SecureLoginPromptFragment.TAG)
        } else {
            // Captured here on the main thread because requireActivity throws once the fragment is
            // detached; the background block uses this reference instead.
            val activity = requireActivity()
            work("Opening event ${event.oid}") {
                // Downloads only events that are not yet stored. A non-null result is the
                // download's error.
                val error = if (Event.isDownloaded(event.oid)) null else Event.download(event.oid)
                // The toast and startActivity run back on the main thread. A failed download
                // leaves the selected event unchanged, and Event.select runs only before the guide
                // is started.
                withContext(Dispatchers.Main) {
                    if (error != null) {
                        Toast.makeText(activity, R.string.directory_event_item_download_error_message, Toast.LENGTH_LONG).show()
                    } else {
                        Event.select(event)
                        activity.startActivity(IntentBuilder().buildEventGuideIntent(activity))
                    }
                }
            }
        }
    }

    companion object {
        const val ACCESS_DIALOG_TAG = "check_event_access"
    }
}
