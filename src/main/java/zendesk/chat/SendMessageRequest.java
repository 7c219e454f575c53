/*
 * Sends one chat message and reports its final delivery status. execute registers this object with
 * the delivery status monitor under the timestamp, then hands a lazily built message to the path
 * value sender with this object as its callback. A transport error ends the request through
 * onError, while success is ignored and the outcome comes from the monitor instead. Both paths
 * unregister and report to the caller's callback before the internal one.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

final class SendMessageRequest extends ZendeskCallback<PathValue>
        implements Request, DeliveryStatusMonitor.Listener {
    private static final String LOG_TAG = "SendMessageRequest";

    private final long timestamp;
    private final String message;

    private final PathValueSender pathValueSender;

    private final CompletionCallback<DeliveryStatus> externalCompletion;
    private final CompletionCallback<DeliveryStatus> internalCompletion;

    private final DeliveryStatusMonitor deliveryStatusMonitor;
    private final DepartmentSelection departmentSelection;

    SendMessageRequest(long timestamp,
                       String message,
                       PathValueSender pathValueSender,
                       CompletionCallback<DeliveryStatus> externalCompletion,
                       CompletionCallback<DeliveryStatus> internalCompletion,
                       DeliveryStatusMonitor deliveryStatusMonitor,
                       DepartmentSelection departmentSelection) {
        this.timestamp = timestamp;
        this.message = message;
        this.pathValueSender = pathValueSender;
        this.externalCompletion = externalCompletion;
        this.internalCompletion = internalCompletion;
        this.deliveryStatusMonitor = deliveryStatusMonitor;
        this.departmentSelection = departmentSelection;
    }

    @Override
    public void execute() {
        Logger.d(LOG_TAG, "Sending a message(%d)...", timestamp);

       // The message and the selected department are built only when provide is called, so the
       // department used is the one selected at send time.
       final PathValueProvider pathValueProvider = new PathValueProvider() {
            @Override
            public PathValue provide() {
                return DnUpdateModels.createChatMessage(timestamp, message, departmentSelection.getSelectedDepartmentId());
            }
        };

        // Registering before enqueueing means a status change for this timestamp that arrives
        // during or right after the send still reaches this listener.
        deliveryStatusMonitor.registerListener(timestamp, this);
        pathValueSender.enqueue(pathValueProvider, this);
    }

    @Override
    public void cancel() {
        // Only the caller's callback hears of a cancel; the internal callback is left out so the
        // sender is not re-entered.
        deliveryStatusMonitor.unregisterListener(timestamp);
        externalCompletion.onCompleted(DeliveryStatus.CANCELLED);
    }

    @Override
    @VisibleForTesting
    public void onSuccess(PathValue path) {
        /* no-op */
    }

    @Override
    @VisibleForTesting
    public void onError(ErrorResponse error) {
        deliveryStatusMonitor.unregisterListener(timestamp);

        DeliveryStatus status = DeliveryStatus.fromHttpStatusCode(error.getStatus());
        externalCompletion.onCompleted(status);
        internalCompletion.onCompleted(status);
    }

    @Override
    public void onDeliveryStatusChanged(@NonNull DeliveryStatus deliveryStatus) {
        if (deliveryStatus == DeliveryStatus.PENDING) {
            return;
        }

        deliveryStatusMonitor.unregisterListener(timestamp);

        externalCompletion.onCompleted(deliveryStatus);
        internalCompletion.onCompleted(deliveryStatus);
    }
}
