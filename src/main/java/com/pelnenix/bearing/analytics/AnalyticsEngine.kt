/*
 * Turns each tracked call into one info line under TAG, built from the string forms of its
 * arguments, so the log shows exactly what would have been tracked.
 */
package com.pelnenix.bearing.analytics

import android.os.Bundle
import com.pelnenix.util.CCLogger
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType

/** There is no analytics service: each tracked action is written to the log with its parameters. */
object AnalyticsEngine {
    const val TAG = "AnalyticsEngine"

    /**
     * A null table name or oid prints as the text null rather than being left out of the line.
     */
    fun logBookmarkMetrics(action: TrackedActionType, context: TrackedParameterContext, entityTableName: String?, entityOid: String?) {
        CCLogger.info(TAG, "$action context=$context table=$entityTableName oid=$entityOid")
    }

    fun logAction(action: TrackedActionType, params: TrackedParameterMap) {
        CCLogger.info(TAG, "$action $params")
    }

    fun pageViewed(action: TrackedActionType, viewType: TrackedParameterType, viewOid: String?, arguments: Bundle?, params: TrackedParameterMap) {
        CCLogger.info(TAG, "$action $viewType oid=$viewOid arguments=$arguments $params")
    }
}
