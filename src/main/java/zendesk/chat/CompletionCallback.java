/*
 * An internal single-method callback with no separate error path. FileUploader reports every
 * outcome, success or failure, as one DeliveryStatus through it.
 */
package zendesk.chat;

interface CompletionCallback<T> {

    void onCompleted(T result);
}
