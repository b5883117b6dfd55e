// Stand-in for androidx.databinding's runtime, which no registry serves: see README.
package androidx.databinding;

public class ObservableBoolean extends BaseObservable {
    private volatile boolean value;

    public ObservableBoolean() {
    }

    public ObservableBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        if (value != this.value) {
            this.value = value;
            notifyChange();
        }
    }
}
