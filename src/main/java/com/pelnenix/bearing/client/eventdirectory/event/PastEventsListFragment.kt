/*
 * Lists past events by building a directory URL with window=past and giving it to a loader. A
 * non-empty search query adds search parameters to the URL and switches the analytics context to
 * search.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import androidx.loader.content.Loader

import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext

import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
class PastEventsListFragment : BaseEventListFragment() {
    val firstPageUrl: String
        get() {
            val builder = baseEventDirectoryUrl
            // With query "expo", the appended parameters are hidden=true&search=expo&window=past;
            // with no query, only window=past is added.
            if (!query.isNullOrEmpty()) {
                builder.appendQueryParameter("hidden", "true")
                builder.appendQueryParameter("search", query)
            }
            builder.appendQueryParameter("window", "past")
            return builder.toString()
        }

    override val metricContext: TrackedParameterContext
        get() = if (query.isNullOrEmpty())
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_PAST
        else
            TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH

    override fun createLoader(): Loader<List<Any>> {
        return PastEventsListAsyncTaskLoader(context, firstPageUrl)
    }

    override fun getLoaderId(): Int {
        // Uses its own loader id so that its results stay separate from the current-events loader.
        return R.id.cc_ed_past_loader
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
