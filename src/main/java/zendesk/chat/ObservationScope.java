/*
 * Collects the tokens of observations made through it, so a single cancel removes every observer
 * it tracks.
 */
package zendesk.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observations made through it, so that one cancel ends them all.
 */
public final class ObservationScope {

    private final List<ObservationToken<?>> tokens = new CopyOnWriteArrayList<>();

    void add(ObservationToken<?> token) {
        tokens.add(token);
    }

    public void cancel() {
        for (ObservationToken<?> token : tokens) {
            token.cancel();
        }
        // The list is emptied, so a second cancel does nothing and tokens added later start a
        // fresh set.
        tokens.clear();
    }
}
