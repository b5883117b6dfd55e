package com.pelnenix.bearing.client.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelnenix.bearing.client.model.LightWeightEvent

/** The secure-login prompt's state for [event]. */
class SecureLoginPromptViewModel(event: LightWeightEvent) : ViewModel() {
    /**
     * The name is read once, when the model is built.
     */
    val eventName: String = event.name

    /** True while a sign-in is under way; signing in is a service that is not rebuilt, so it starts false. */
    var loggingIn = false
}

/**
 * The same prompt model is built whatever class is asked for, so the cast holds only when
 * SecureLoginPromptViewModel is requested.
 */
class SecureLoginViewModelFactory(private val event: LightWeightEvent) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SecureLoginPromptViewModel(event) as T
}
