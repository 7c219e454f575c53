/*
 * Single-method callback; PathValueSender uses it to hear each connection status.
 */
package zendesk.chat;

/**
 * Receives each new value of the data it observes.
 */
public interface Observer<T> {

    void update(T data);
}
