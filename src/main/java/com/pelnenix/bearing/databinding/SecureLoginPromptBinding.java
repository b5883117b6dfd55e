/*
 * Binds the secure login prompt layout to a SecureLoginPromptViewModel. The constructor looks up
 * the cancel button and the two text views once. setSecureViewModel stores the model and requests
 * a rebind, and executeBindings then writes the model's event name into one view and a formatted
 * prompt message into the other. No observable fields are registered, so changes inside the model
 * reach the views only when a rebind is requested, as setSecureViewModel does.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.SecureLoginPromptViewModel;

/** Binding of layout secure_login_prompt, written in the form the data-binding compiler generates. */
public class SecureLoginPromptBinding extends ViewDataBinding {
    public final Button cancelLogin;
    public final TextView secureLoginEventName;
    public final TextView secureLoginMessage;
    private SecureLoginPromptViewModel mSecureViewModel;

    public SecureLoginPromptBinding(Object component, View root) {
        // The third argument is the number of observed local fields; zero matches onFieldChange
        // always reporting no change.
        super(component, root, 0);
        cancelLogin = root.findViewById(R.id.cancel_login);
        secureLoginEventName = root.findViewById(R.id.secure_login_event_name);
        secureLoginMessage = root.findViewById(R.id.secure_login_message);
    }

    public void setSecureViewModel(SecureLoginPromptViewModel secureViewModel) {
        mSecureViewModel = secureViewModel;
        requestRebind();
    }

    public SecureLoginPromptViewModel getSecureViewModel() {
        return mSecureViewModel;
    }

    @Override
    protected void executeBindings() {
        SecureLoginPromptViewModel viewModel = mSecureViewModel;
        // With no view model the name is null, so the name view is cleared and the message string
        // is formatted with a null argument.
        String name = viewModel == null ? null : viewModel.getEventName();
        secureLoginEventName.setText(name);
        secureLoginMessage.setText(getRoot().getResources().getString(R.string.secure_login_prompt_message, name));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
