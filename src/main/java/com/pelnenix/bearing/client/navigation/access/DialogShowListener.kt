/*
 * Runs once the access-code dialog is shown: it prefills the code from the fragment and wires the
 * positive button. A press posts the code to the event's access URL on the IO dispatcher. If
 * access is granted and the fragment reports the package missing, the press also downloads it.
 * Back in the fragment's scope, it either reports the error or selects the event and opens its
 * guide. The fragment keeps the last code in shortCode and supplies the progress and result
 * callbacks.
 */
package com.pelnenix.bearing.client.navigation.access

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Wires the shown dialog's positive button: disabled while the code is empty; a press sends the code
 * to the hub's access check, then downloads the event if needed, selects it and opens its guide.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DialogShowListener(private val fragment: CheckEventAccessDialog, private val dialog: AlertDialog) :
    DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface?) {
        val codeView = fragment.getEventCodeView() ?: return
        fragment.shortCode?.let { codeView.text = it }
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Checked once at show time, after the prefill, so a remembered code enables the button
        // right away.
        button.isEnabled = codeView.text.isNotEmpty()
        button.setOnClickListener { check(codeView.text.toString()) }
    }

    private fun check(code: String) {
        // A press with no event on the fragment does nothing, not even showing progress.
        val event = fragment.getLightWeightEvent() ?: return
        // Stored before the request; onShow prefills the field from it.
        fragment.shortCode = code
        fragment.startProgress()
        fragment.launch {
            val error = withContext(Dispatchers.IO) {
                val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_ACCESS_URL, event.oid).toString()
                val result = CompassHttpClient.getInstance().post(url, JSONObject().put("code", code)).dispatch(null)
                // A refused access short-circuits, and an already downloaded event skips the
                // download. Otherwise download's own error, or null on success, decides the
                // outcome.
                when {
                    result is ErrorHttpResult -> result
                    fragment.isDownloaded() -> null
                    else -> Event.download(event.oid)
                }
            }
            // Progress stops on both outcomes, before either callback runs.
            fragment.stopProgress()
            if (error != null) {
                fragment.onError(error)
            } else {
                // The event is selected only after access and content are both in place, so the
                // guide opened next reads this event.
                Event.select(event)
                fragment.onSucess(IntentBuilder().buildEventGuideIntent(fragment.context))
            }
        }
    }
}
