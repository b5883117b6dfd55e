/*
 * Loaders that fetch the hub's event list off the main thread and return it sorted, or return a
 * one-item list holding the error. onStartLoading delivers the cached result if there is one, and
 * otherwise forces a load. deliverResult stores every result so a later start can reuse it. The
 * two subclasses differ only in sort order.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.content.Context

import androidx.loader.content.AsyncTaskLoader

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult

import org.json.JSONArray

/** Fetches the hub's event list at [url]: the events in [order], or the ErrorHttpResult alone. */
abstract class EventsListAsyncTaskLoader(context: Context?, private val url: String) :
    AsyncTaskLoader<List<Any>>(context ?: ApplicationDelegate.getContext()) {
    private var events: List<Any>? = null

    protected abstract fun order(events: List<LightWeightEvent>): List<LightWeightEvent>

    override fun onStartLoading() {
        // A cached error list is redelivered in the same way as cached events.
        events?.let { deliverResult(it) } ?: forceLoad()
    }

    override fun loadInBackground(): List<Any> {
        val result = CompassHttpClient.getInstance().get(url).dispatch(null)
        if (result is ErrorHttpResult) {
            return listOf(result)
        }
        // The body is read as a JSON array of event objects, and each one becomes a
        // LightWeightEvent before it is ordered.
        val array = JSONArray(result.body)
        return order((0 until array.length()).map { LightWeightEvent.fromJson(array.getJSONObject(it)) })
    }

    override fun deliverResult(data: List<Any>?) {
        events = data
        super.deliverResult(data)
    }
}

/** Current and upcoming events, soonest first. */
class CurrentAndFutureEventsListAsyncTaskLoader(context: Context?, url: String) : EventsListAsyncTaskLoader(context, url) {
    override fun order(events: List<LightWeightEvent>) = events.sortedBy { it.startDatetime }
}

/** Past events, latest first. */
class PastEventsListAsyncTaskLoader(context: Context?, url: String) : EventsListAsyncTaskLoader(context, url) {
    override fun order(events: List<LightWeightEvent>) = events.sortedByDescending { it.startDatetime }
}
