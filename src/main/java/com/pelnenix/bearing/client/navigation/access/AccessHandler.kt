package com.pelnenix.bearing.client.navigation.access

import androidx.fragment.app.Fragment

import com.pelnenix.bearing.client.account.SecureLoginPromptFragment
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.util.CCLogger

/** Headless fragment that sends the user to the secure-login prompt when the selected event needs a login. */
class AccessHandler : Fragment() {
    /**
     * Shows the prompt when the selected event needs a login and [showPrompt]; true when shown.
     * Signing in is a service that is not rebuilt, so [onLoggedIn] and [onCancelled] are never called.
     */
    @Suppress("UNUSED_PARAMETER")
    fun redirectToLoginPage(showPrompt: Boolean, reason: String, onLoggedIn: (() -> Unit)?, onCancelled: (() -> Unit)?): Boolean {
        // Read afresh on each call, so a later selection is honoured.
        val event = Event.getSelectedEvent()?.lightWeightEvent
        // False lets the caller go on: no prompt was asked for, no event is selected, or no login
        // is needed.
        if (!showPrompt || event == null || !event.requiresLogin) {
            return false
        }
        CCLogger.info(TAG, "redirectToLoginPage", reason)
        // The tag check keeps repeated calls from stacking prompts.
        if (parentFragmentManager.findFragmentByTag(SecureLoginPromptFragment.TAG) == null) {
            SecureLoginPromptFragment.newInstance(event).show(parentFragmentManager, SecureLoginPromptFragment.TAG)
        }
        return true
    }

    companion object {
        private const val TAG = "AccessHandler"
    }
}
