/*
 * Shows a login prompt dialog whose view model is built from the LightWeightEvent that newInstance
 * stores in the arguments. onCreate reads that event, builds the view model through a factory and
 * applies the dialog style. onStart closes the dialog when the view model reports a login in
 * progress, and onCreateView binds the layout to the view model and wires the cancel button.
 * Create it only through newInstance: viewModel is lateinit and is set only when arguments exist,
 * so onStart would throw without them.
 */
package com.pelnenix.bearing.client.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.VisibleForTesting
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.databinding.SecureLoginPromptBinding

@VisibleForTesting
class SecureLoginPromptFragment : DialogFragment() {
    companion object {
        val TAG: String = SecureLoginPromptFragment::class.java.simpleName

        /**
         * The key written here must match the one read in onCreate.
         */
        fun newInstance(lightWeightEvent: LightWeightEvent): SecureLoginPromptFragment {
            return SecureLoginPromptFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("lightWeightEvent", lightWeightEvent)
                }
            }
        }
    }

    lateinit var binding: SecureLoginPromptBinding
    lateinit var viewModel: SecureLoginPromptViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.cc_Bearing)
        arguments?.let {
            // Throws if the arguments have no event under this key.
            val lightWeightEvent: LightWeightEvent = it.getParcelable("lightWeightEvent")!!
            val factory = SecureLoginViewModelFactory(lightWeightEvent)
            // Scoping to this fragment keeps the same view model across configuration changes, so
            // loggingIn survives a rotation.
            viewModel = ViewModelProviders.of(this, factory).get(SecureLoginPromptViewModel::class.java)
        }
    }

    override fun onStart() {
        // When a login is already in progress as the fragment starts or restarts, the dialog
        // closes instead of showing again.
        if (viewModel.loggingIn) {
            dismiss()
        }
        super.onStart()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching to the container, because the dialog attaches the returned
        // root itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.secure_login_prompt, container, false)
        binding.secureViewModel = viewModel

        binding.cancelLogin.setOnClickListener {
            dismiss()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
