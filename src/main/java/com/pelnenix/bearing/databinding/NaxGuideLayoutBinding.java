/*
 * Pushes the guide view model's observable card list into the recycler's adapter. setViewModel
 * requests a rebind. executeBindings registers the cards field in slot 0, so each change rebinds,
 * and then hands the current list to the adapter.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsAdapter;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

/** Binding of nax_guide_layout: the recycler's {@link GuideCardsAdapter} shows viewModel.cards. */
public class NaxGuideLayoutBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    private GuideViewModel mViewModel;

    public NaxGuideLayoutBinding(Object component, View root) {
        super(component, root, 1);
        recyclerView = root.findViewById(R.id.recyclerView);
    }

    public void setViewModel(GuideViewModel viewModel) {
        mViewModel = viewModel;
        requestRebind();
    }

    public GuideViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void executeBindings() {
        ObservableField<List<JSONObject>> cards = mViewModel == null ? null : mViewModel.getCards();
        // Registering null when there is no model drops the earlier field's registration.
        updateRegistration(0, cards);
        List<JSONObject> list = cards == null ? null : cards.get();
        // Cards reach the recycler only when it already has a GuideCardsAdapter; the adapter is
        // set elsewhere. A null list is passed as an empty one.
        if (recyclerView.getAdapter() instanceof GuideCardsAdapter) {
            ((GuideCardsAdapter) recyclerView.getAdapter()).setCards(list == null ? Collections.<JSONObject>emptyList() : list);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return true;
    }
}
