/*
 * Shows up to four quick links from the view model in fixed slots. Slot i shows link i with its
 * title and opens it on click, and every slot past the list's size is gone. With no model every
 * slot is hidden. No observable is registered, so link changes show only after setViewModel runs
 * again.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

/** Binding of quick_links_layout: one view per link (titled, opening it), the rest gone. */
public class QuickLinksLayoutBinding extends ViewDataBinding {
    public final LinearLayout quickLink1;
    public final LinearLayout quickLink2;
    public final LinearLayout quickLink3;
    public final LinearLayout quickLink4;
    private QuickLinksViewModel mViewModel;

    public QuickLinksLayoutBinding(Object component, View root) {
        super(component, root, 0);
        quickLink1 = root.findViewById(R.id.quick_link_1);
        quickLink2 = root.findViewById(R.id.quick_link_2);
        quickLink3 = root.findViewById(R.id.quick_link_3);
        quickLink4 = root.findViewById(R.id.quick_link_4);
    }

    public void setViewModel(QuickLinksViewModel viewModel) {
        mViewModel = viewModel;
        requestRebind();
    }

    public QuickLinksViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void executeBindings() {
        final QuickLinksViewModel vm = mViewModel;
        List<JSONObject> links = vm == null ? Collections.<JSONObject>emptyList() : vm.getLinks();
        LinearLayout[] views = {quickLink1, quickLink2, quickLink3, quickLink4};
        for (int i = 0; i < views.length; i++) {
            // The loop index is copied into a final local so the click lambda opens the link at
            // this slot's position.
            final int index = i;
            // Two links, for example, leave quickLink1 and quickLink2 visible and the other two
            // gone. Links beyond the fourth are never shown.
            views[i].setVisibility(i < links.size() ? View.VISIBLE : View.GONE);
            if (i < links.size()) {
                ((TextView) views[i].findViewById(R.id.quick_link_title)).setText(links.get(i).optString("title"));
                // vm is non-null here, since a null model gives an empty list and no slot reaches
                // this branch.
                views[i].setOnClickListener(v -> vm.open(v.getContext(), index));
            }
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
