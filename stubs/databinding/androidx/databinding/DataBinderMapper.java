// Stand-in for androidx.databinding's runtime, which no registry serves: see README.
package androidx.databinding;

import android.view.View;

/** Maps a layout to its binding class; the app's DataBinderMapperImpl fills it in. */
public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(Object component, View view, int layoutId);

    /** The layout id for a root tag such as "layout/name_0"; 0 when unknown. */
    public abstract int getLayoutId(String tag);
}
