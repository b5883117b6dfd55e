/*
 * Lists current and future events by building a directory URL with window=current and giving it to
 * a loader. A non-empty search query adds search parameters to the URL and switches the analytics
 * context to search.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import androidx.loader.content.Loader

import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext

import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
class CurrentAndFutureEventsListFragment : BaseEventListFragment() {
    val firstPageUrl: String
        get() {
            val builder = baseEventDirectoryUrl
            // With query "expo", the appended parameters are
            // hidden=true&search=expo&window=current; with no query, only window=current is added.
            if (!query.isNullOrEmpty()) {
                builder.appendQueryParameter("hidden", "true")
                builder.appendQueryParameter("search", query)
            }
            builder.appendQueryParameter("window", "current")
            return builder.toString()
        }

    override val metricContext: TrackedParameterContext
        get() = if (query.isNullOrEmpty()) {
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE
        } else {
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH
        }

    override fun createLoader(): Loader<List<Any>> {
        return CurrentAndFutureEventsListAsyncTaskLoader(context, firstPageUrl)
    }

    override fun getLoaderId(): Int {
        // Uses its own loader id so that its results stay separate from the past-events loader.
        return R.id.cc_ed_current_and_future_loader
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
