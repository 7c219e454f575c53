/*
 * Holds one nullable value and notifies observers when it changes.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendesk.util.ObjectUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one value and updates its observers, in the order added, whenever the value changes.
 */
class ObservableData<T> {

    private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();
    private T data;

    ObservableData() {
    }

    ObservableData(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    synchronized T getData() {
        return data;
    }

    /**
     * The value is swapped under the lock, but observers are called after it is released, on the
     * calling thread. Values that are equal under ObjectUtils.equals are dropped, so setting null
     * twice notifies only once.
     */
    void setData(@Nullable T data) {
        synchronized (this) {
            if (ObjectUtils.equals(this.data, data)) {
                return;
            }
            this.data = data;
        }
        for (Observer<T> observer : observers) {
            // The parameter is passed rather than the field, so each observer gets the value this
            // call set, even if another call has changed the field since.
            observer.update(data);
        }
    }

    void addObserver(@NonNull Observer<T> observer) {
        observers.add(observer);
    }

    void removeObserver(@NonNull Observer<T> observer) {
        observers.remove(observer);
    }

    void observe(@NonNull ObservationScope scope, @NonNull Observer<T> observer) {
        // Unlike addObserver, this delivers the current non-null value at once and ties the
        // observer to the scope for cancelling.
        scope.add(ObservationToken.create(this, observer, true));
    }
}
