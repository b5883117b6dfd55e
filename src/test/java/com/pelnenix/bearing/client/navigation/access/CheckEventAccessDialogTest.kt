/*
 * Drives the event access-code dialog in a Robolectric EventDirectoryActivity by typing a code
 * into its passcode field and pressing its positive button. The helpers look the dialog up by its
 * fragment tag on every call, so after recreation they reach the new activity's dialog. The tests
 * cover a right code, a wrong one, a stopped hub, and the typed code surviving recreation.
 */
package com.pelnenix.bearing.client.navigation.access

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.HubRule
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.*
import com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment
import com.pelnenix.bearing.waitUntil
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckEventAccessDialogTest {
    @get:Rule
    val hub = HubRule()

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun EventDirectoryActivity.dialog() =
        (byTag(BaseEventListFragment.ACCESS_DIALOG_TAG) as CheckEventAccessDialog?)?.dialog as AlertDialog?

    private fun EventDirectoryActivity.view(id: Int) = dialog()!!.findViewById<TextView>(id)!!

    private fun EventDirectoryActivity.submit(code: String) {
        tap("ev-code")
        // dialog() can still be null right after the tap, so the button is read only once the
        // dialog shows.
        waitUntil { dialog()?.isShowing == true }
        val button = dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE)
        // The positive button must start disabled and become enabled once the passcode field has
        // text.
        assertFalse(button.isEnabled)
        view(R.id.event_passcode).text = code
        assertTrue(button.isEnabled)
        button.performClick()
    }

    private fun EventDirectoryActivity.failure(): String {
        waitUntil { view(R.id.failure_message).visibility == View.VISIBLE }
        return view(R.id.failure_message).text.toString()
    }

    @Test
    fun rightCodeOpensTheGuide() {
        val activity = openDirectory().get()
        activity.submit("SECRET")
        activity.assertGuideOpened("ev-code")
        waitUntil { activity.dialog()?.isShowing != true }
    }

    @Test
    fun wrongCodeAndOfflineShowTheirErrorsAndCodeSurvivesRecreation() {
        val controller = openDirectory()
        val activity = controller.get()
        activity.submit("WRONG")
        assertEquals(activity.getString(R.string.directory_event_item_download_error_message), activity.failure())
        hub.stub.stop()
        // submit isn't reused here because it taps again and expects a disabled button, but the
        // open dialog still holds text.
        activity.view(R.id.event_passcode).text = "WRONG"
        activity.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.universal_fail_to_connect_try_again), activity.failure())
        controller.recreate()
        // controller.get() is read again because recreate replaces the activity instance.
        waitUntil { controller.get().dialog()?.isShowing == true }
        assertEquals("WRONG", controller.get().view(R.id.event_passcode).text.toString())
    }
}
