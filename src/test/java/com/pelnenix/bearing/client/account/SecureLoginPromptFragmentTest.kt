/*
 * Checks the secure login prompt that the event directory shows for ev-login. prompt taps that
 * row, waits until a fragment with the prompt's tag exists and returns it. The tests check that
 * Cancel removes the prompt, and that a prompt whose view model is logging in removes itself once
 * the activity starts again.
 */
package com.pelnenix.bearing.client.account

import com.pelnenix.bearing.HubRule
import com.pelnenix.bearing.client.eventdirectory.*
import com.pelnenix.bearing.waitUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureLoginPromptFragmentTest {
    @get:Rule
    val hub = HubRule()

    private fun EventDirectoryActivity.prompt(): SecureLoginPromptFragment {
        tap("ev-login")
        waitUntil { byTag(SecureLoginPromptFragment.TAG) != null }
        return byTag(SecureLoginPromptFragment.TAG) as SecureLoginPromptFragment
    }

    @Test
    fun directoryTapOpensPromptAndCancelClosesIt() {
        val activity = openDirectory().get()
        val binding = activity.prompt().binding
        waitUntil { binding.secureLoginEventName.text.toString() == "Members Annual Meeting" }
        binding.cancelLogin.performClick()
        waitUntil { activity.byTag(SecureLoginPromptFragment.TAG) == null }
    }

    @Test
    fun promptClosesItselfOnStartWhenLoggingIn() {
        val controller = openDirectory()
        controller.get().prompt().viewModel.loggingIn = true
        // Stopping and restarting the activity takes the prompt through start once more.
        controller.pause().stop().start()
        waitUntil { controller.get().byTag(SecureLoginPromptFragment.TAG) == null }
    }
}
