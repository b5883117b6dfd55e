// Stand-in for androidx.databinding's runtime, which no registry serves: see README.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** Base of the hand-written bindings: they set views from their variables in executeBindings. */
public abstract class ViewDataBinding extends BaseObservable {
    private static final Map<View, ViewDataBinding> BINDINGS = new WeakHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final View root;
    private final Observable[] fields;
    private final Observable.OnPropertyChangedCallback[] listeners;
    private boolean pendingRebind;
    private final Runnable rebind = this::executePendingBindings;

    protected ViewDataBinding(Object component, View root, int localFieldCount) {
        this.root = root;
        this.fields = new Observable[localFieldCount];
        this.listeners = new Observable.OnPropertyChangedCallback[localFieldCount];
        synchronized (BINDINGS) {
            // The library stores the binding in the root view's tag rather than in a weak map.
            BINDINGS.put(root, this);
        }
    }

    static ViewDataBinding getBinding(View view) {
        synchronized (BINDINGS) {
            return BINDINGS.get(view);
        }
    }

    public View getRoot() {
        return root;
    }

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    public void executePendingBindings() {
        synchronized (this) {
            pendingRebind = false;
        }
        MAIN.removeCallbacks(rebind);
        executeBindings();
    }

    /** Runs the bindings on the main looper, once for any number of requests before it runs. */
    protected void requestRebind() {
        synchronized (this) {
            if (pendingRebind) {
                return;
            }
            pendingRebind = true;
        }
        // The library uses Choreographer on newer API levels and skips rebinds while a lifecycle
        // owner is not yet started; this stub always posts to the main Handler.
        MAIN.post(rebind);
    }

    /** Watches [observable] as local field [localFieldId]; its changes request a rebind through onFieldChange. */
    protected boolean updateRegistration(final int localFieldId, Observable observable) {
        if (fields[localFieldId] == observable) {
            return false;
        }
        if (fields[localFieldId] != null) {
            fields[localFieldId].removeOnPropertyChangedCallback(listeners[localFieldId]);
        }
        fields[localFieldId] = observable;
        if (observable != null) {
            listeners[localFieldId] = new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    if (onFieldChange(localFieldId, sender, propertyId)) {
                        requestRebind();
                    }
                }
            };
            observable.addOnPropertyChangedCallback(listeners[localFieldId]);
        }
        return true;
    }
}
