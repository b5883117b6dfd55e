/*
 * Binds a countdown view model to one text view. setViewModel requests a rebind, and
 * executeBindings registers the four time fields and formats their values into countdown_format. A
 * change in any registered field reaches onFieldChange, which always asks for a rebind, so the
 * text refreshes as the fields change.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel;

/** Binding of event_countdown_layout: days, hours, minutes and seconds to the start. */
public class EventCountdownLayoutBinding extends ViewDataBinding {
    public final TextView countdownText;
    private CountdownViewModel mViewModel;

    public EventCountdownLayoutBinding(Object component, View root) {
        // Four observable slots, one for each registered field index from 0 to 3.
        super(component, root, 4);
        countdownText = root.findViewById(R.id.countdown_text);
    }

    public void setViewModel(CountdownViewModel viewModel) {
        mViewModel = viewModel;
        requestRebind();
    }

    public CountdownViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void executeBindings() {
        CountdownViewModel vm = mViewModel;
        // With no view model, an array of four nulls is registered, which drops any earlier field
        // registrations.
        ObservableField<?>[] fields = vm == null ? new ObservableField<?>[4]
                : new ObservableField<?>[] {vm.getDays(), vm.getHours(), vm.getMinutes(), vm.getSeconds()};
        for (int i = 0; i < fields.length; i++) {
            updateRegistration(i, fields[i]);
        }
        countdownText.setText(vm == null ? null : getRoot().getResources().getString(R.string.countdown_format,
                vm.getDays().get(), vm.getHours().get(), vm.getMinutes().get(), vm.getSeconds().get()));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning true makes any registered field change schedule a rebind.
        return true;
    }
}
