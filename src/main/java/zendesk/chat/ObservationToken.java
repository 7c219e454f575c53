/*
 * Links one observer to one ObservableData so the pair can be removed later. create registers the
 * observer and can deliver the current value; cancel unregisters it.
 */
package zendesk.chat;

import androidx.annotation.NonNull;

/**
 * One observer added to one observable data; cancel removes it.
 */
final class ObservationToken<T> {

    private final ObservableData<T> observableData;
    private final Observer<T> observer;

    private ObservationToken(ObservableData<T> observableData, Observer<T> observer) {
        this.observableData = observableData;
        this.observer = observer;
    }

    /**
     * With notifyNow, the observer hears the current value at once, if there is one.
     */
    static <T> ObservationToken<T> create(@NonNull ObservableData<T> observableData, @NonNull Observer<T> observer, boolean notifyNow) {
        // The observer is added before the value is read, so a change made meanwhile still reaches
        // it through setData, and it may then hear that value twice.
        observableData.addObserver(observer);
        final T data = observableData.getData();
        // A null current value is not delivered.
        if (notifyNow && data != null) {
            observer.update(data);
        }
        return new ObservationToken<>(observableData, observer);
    }

    void cancel() {
        // List.remove drops only the first equal entry, so an observer added twice needs two
        // cancels.
        observableData.removeObserver(observer);
    }
}
