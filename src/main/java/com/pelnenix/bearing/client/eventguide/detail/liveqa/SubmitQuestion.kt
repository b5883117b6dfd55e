/*
 * Returns, without running it, the block that submits a live-QA question; the caller launches it.
 * The request body is a JSON object with a single question field. The progress dialog is found by
 * its tag in the host activity.
 */
@file:OptIn(ExperimentalCoroutinesApi::class)

package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Posts the question to [postUrl]; back on the main thread, leaves the screen or shows the error. */
fun submitQuestionCoroutine(postUrl: String, fragment: SessionLiveQAAskQuestionFragment, question: String): suspend CoroutineScope.() -> Unit = {
    val result = withContext(Dispatchers.IO) {
        CompassHttpClient.getInstance().post(postUrl, JSONObject().put("question", question)).dispatch(null)
    }
    val activity = fragment.activity
    (activity?.supportFragmentManager?.findFragmentByTag("progressDialogTag") as? DialogFragment)?.dismissAllowingStateLoss()
    if (result is ErrorHttpResult) {
        fragment.context?.let { Toast.makeText(it, R.string.live_q_a_question_error, Toast.LENGTH_LONG).show() }
        fragment.enableSubmitButton()
    } else {
        activity?.finish()
    }
}
