/*
 * Shows a dialog in which the user types an event code to check access to an event, then downloads
 * or opens it. onCreateDialog reads the event and downloaded flag from the arguments, inflates the
 * code field, error text and progress bar, and hands the finished dialog to DialogShowListener.
 * The class also acts as the CheckPasswordDelegate, so other code reports progress, errors and
 * success back through startProgress, stopProgress, onError and onSucess. Its coroutines run in a
 * scope owned by the fragment, which is cancelled in onDestroy.
 */
package com.pelnenix.bearing.client.navigation.access

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.AndroidUtility
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus

/**
 * Dialog that allows future or current user the opportunity to check if the they have access to the event
 * and if event is avaliable to download in the future it will download the event.
 */
@ExperimentalCoroutinesApi
class CheckEventAccessDialog : DialogFragment(), CheckPasswordDelegate,
    CoroutineScope {

    /**
     * Because of the SupervisorJob, a failing child coroutine does not cancel the others.
     * Cancelling the scope still cancels all of them.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.main) + SupervisorJob() + CoroutineName("CheckEventAccessDialog")
    var shortCode: String? = null

    /**
     * Falls back to the current-and-future directory context when there are no arguments or the
     * stored value is not a TrackedParameterContext.
     */
    override val metricContext: TrackedParameterContext
        get() = (arguments?.getSerializable(ARG_METRIC_CONTEXT) as? TrackedParameterContext)
                ?: TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE


    private var errorMessageView: TextView? = null
    private var eventCodeView: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * These are filled only in onCreateDialog. Until then the internal getters below return null
     * and false.
     */
    private var lightWeightEvent: LightWeightEvent? = null
    private var isDownloaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only restores a code saved by onSaveInstanceState. On first creation it stays null.
        shortCode = savedInstanceState?.getString(STATE_SHORT_CODE_KEY)
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.run {
            lightWeightEvent = getParcelable(ARG_LIGHT_WEIGHT_EVENT)
            isDownloaded = getBoolean(ARG_IS_DOWNLOADED, false)
        }

        val builder = AlertDialog.Builder(activity!!)
        // An event that is already downloaded gets an "open" label instead of a "download" label.
        // The action behind the button is the same in both cases.
        val buttonTextId: Int = if (isDownloaded) {
            R.string.directory_check_event_code_dialog_open_event_button
        } else {
            R.string.directory_check_event_code_dialog_download_event_button
        }
        val view = View.inflate(activity!!, R.layout.dialog_access_private_event, null)
        // Both buttons get null listeners, so this builder sets no check action on the positive
        // button. Behaviour after the dialog is shown is left to DialogShowListener.
        val dialog = builder
                .setPositiveButton(buttonTextId, null)
                .setNegativeButton(R.string.universal_cancel, null)
                .setView(view)
                .setTitle(resources.getString(R.string.directory_check_event_code_dialog_title))
                .create()
        eventCodeView = view.findViewById(R.id.event_passcode)
        // The focus listener gets the dialog as well as the field, so it can act on the dialog
        // when focus changes.
        eventCodeView?.onFocusChangeListener = EventCodeFocusListener(dialog)
        errorMessageView = view.findViewById(R.id.failure_message)
        progressBar = view.findViewById(R.id.progress_indicator)
        eventCodeView?.addTextChangedListener(getTextChangedListener(dialog))

        // Runs once the dialog is displayed, when its buttons exist and can be looked up.
        dialog.setOnShowListener(DialogShowListener(this, dialog))

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Hides the soft keyboard before the dialog goes away, so it does not stay open over the
        // host screen.
        activity?.let { AndroidUtility.dismissKeyboard(it) }
        super.onDismiss(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SHORT_CODE_KEY, shortCode)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls CoroutineScope.cancel on this fragment, which reaches coroutineScope through the
        // coroutineContext override below.
        cancel()
    }

    private fun getTextChangedListener(dialog: AlertDialog?): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Keeps the positive button enabled only while the field holds at least one
                // character. Any edit also hides an earlier error message.
                dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !(editable.isNullOrEmpty())
                errorMessageView?.visibility = View.GONE

            }

        }
    }

    companion object {
        private const val ARG_LIGHT_WEIGHT_EVENT = "lightWeightEvent"
        private const val ARG_METRIC_CONTEXT = "metricContext"
        private const val STATE_SHORT_CODE_KEY = "short_code"
        private const val ARG_IS_DOWNLOADED = "isDownloaded"

        /**
         * Builds the argument bundle that onCreateDialog and metricContext read back, so instances
         * should be created through this method.
         */
        fun newInstance(lightWeightEvent: LightWeightEvent, metricContext: TrackedParameterContext, isDownloaded: Boolean): CheckEventAccessDialog {
            val dialog = CheckEventAccessDialog()
            val args = Bundle()
            args.putParcelable(ARG_LIGHT_WEIGHT_EVENT, lightWeightEvent)
            args.putSerializable(ARG_METRIC_CONTEXT, metricContext)
            args.putBoolean(ARG_IS_DOWNLOADED, isDownloaded)
            dialog.arguments = args
            return dialog
        }
    }

    override fun startProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    override fun stopProgress() {
        progressBar?.visibility = View.GONE

    }

    override fun onError(response: ErrorHttpResult) {

        // A DEVICE_OFFLINE status code shows the connection message. Any other code, or a null
        // error, shows the generic download error.
        val errorMessage = if (HubError.HubErrorCode.DEVICE_OFFLINE == response.error?.statusCode)
            R.string.universal_fail_to_connect_try_again
        else R.string.directory_event_item_download_error_message

        errorMessageView?.setText(errorMessage)
        errorMessageView?.visibility = View.VISIBLE
    }

    /**
     * Starts the activity only while the fragment has a host. The dialog is dismissed either way.
     */
    override fun onSucess(intent: Intent) {
        host?.run {
            startActivity(intent)
        }
        dialog?.dismiss()
    }

    /**
     * Hands the fragment's CoroutineScope identity to the private scope, so launches and cancel()
     * on this fragment both use it.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * These getters give other code in the module access to the state gathered in onCreateDialog.
     */
    internal fun getEventCodeView(): TextView? {
        return eventCodeView
    }

    internal fun getLightWeightEvent(): LightWeightEvent? {
        return lightWeightEvent
    }

    internal fun isDownloaded(): Boolean {
        return isDownloaded
    }
}
