// Stand-in for androidx.databinding's runtime, which no registry serves: see README.
package androidx.databinding;

import java.util.Objects;

public class ObservableField<T> extends BaseObservable {
    private volatile T value;

    public ObservableField() {
    }

    public ObservableField(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // Compares with equals; androidx compares by identity, so an equal new object notifies
        // there but not here.
        if (!Objects.equals(value, this.value)) {
            this.value = value;
            notifyChange();
        }
    }
}
