package com.pelnenix.bearing.client.navigation.access

import android.content.Intent

import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext

/** What the access check reports back to its dialog. */
interface CheckPasswordDelegate {
    val metricContext: TrackedParameterContext

    fun startProgress()

    fun stopProgress()

    fun onError(response: ErrorHttpResult)

    /**
     * Receives the intent to open once access is granted; DialogShowListener passes the
     * event-guide intent.
     */
    fun onSucess(intent: Intent)
}
