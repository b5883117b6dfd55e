/*
 * Binds a lockup view model's name and dates to two text views. setViewModel requests a rebind,
 * and executeBindings copies both values, or clears both when the model is null.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel;

/** Binding of event_lockup_layout: the event's name and dates. */
public class EventLockupLayoutBinding extends ViewDataBinding {
    public final TextView eventName;
    public final TextView eventDates;
    private EventLockupViewModel mViewModel;

    public EventLockupLayoutBinding(Object component, View root) {
        // Zero observable slots: nothing is registered, so changes inside the model show only
        // after setViewModel is called again.
        super(component, root, 0);
        eventName = root.findViewById(R.id.event_name);
        eventDates = root.findViewById(R.id.event_dates);
    }

    public void setViewModel(EventLockupViewModel viewModel) {
        mViewModel = viewModel;
        requestRebind();
    }

    public EventLockupViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void executeBindings() {
        eventName.setText(mViewModel == null ? null : mViewModel.getName());
        eventDates.setText(mViewModel == null ? null : mViewModel.getDates());
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are registered, so no field change needs a rebind.
        return false;
    }
}
