/*
 * Maps five layouts between their resource ids, the root tags of inflated layouts, and their
 * binding classes. getLayoutId turns a root tag into a layout id, and getDataBinder builds that
 * layout's binding over the given root view. Both methods list the same five layouts, so a new
 * layout needs a branch in each.
 */
package androidx.databinding;

import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.databinding.EventCountdownLayoutBinding;
import com.pelnenix.bearing.databinding.EventLockupLayoutBinding;
import com.pelnenix.bearing.databinding.NaxGuideLayoutBinding;
import com.pelnenix.bearing.databinding.QuickLinksLayoutBinding;
import com.pelnenix.bearing.databinding.SecureLoginPromptBinding;

/** The app's layouts with bindings: layout id, root tag and binding class. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(Object component, View view, int layoutId) {
        if (layoutId == R.layout.event_countdown_layout) {
            return new EventCountdownLayoutBinding(component, view);
        } else if (layoutId == R.layout.event_lockup_layout) {
            return new EventLockupLayoutBinding(component, view);
        } else if (layoutId == R.layout.nax_guide_layout) {
            return new NaxGuideLayoutBinding(component, view);
        } else if (layoutId == R.layout.quick_links_layout) {
            return new QuickLinksLayoutBinding(component, view);
        } else if (layoutId == R.layout.secure_login_prompt) {
            return new SecureLoginPromptBinding(component, view);
        }
        // Any id outside the five layouts yields null, not an error.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        switch (tag) {
            case "layout/event_countdown_layout_0":
                return R.layout.event_countdown_layout;
            case "layout/event_lockup_layout_0":
                return R.layout.event_lockup_layout;
            case "layout/nax_guide_layout_0":
                return R.layout.nax_guide_layout;
            case "layout/quick_links_layout_0":
                return R.layout.quick_links_layout;
            case "layout/secure_login_prompt_0":
                return R.layout.secure_login_prompt;
            default:
                // An unknown tag yields 0, which is never a valid resource id.
                return 0;
        }
    }
}
