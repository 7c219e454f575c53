/*
 * Runs chat send requests one at a time, in arrival order. Each request built here gets this
 * sender as its internal completion callback, so a finished request calls onCompleted, which
 * starts the next one or, on any non-delivered result, cancels the rest. Connection updates from
 * the state machine also drain the queue and cancel pending work when the connection is
 * unreachable or has failed.
 */
package zendesk.chat;

import androidx.annotation.VisibleForTesting;

import com.zendesk.logger.Logger;
import com.zendesk.util.CollectionUtils;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

final class RequestSender
        implements CompletionCallback<DeliveryStatus>, Observer<ConnectionStatus> {
    private static final String LOG_TAG = "RequestSender";

    private final Queue<Request> requestQueue;
    /**
     * True from when drainQueue starts a request until a completion finds nothing left to run or a
     * failure clears the queue.
     */
    private final AtomicBoolean processing;

    private final PathValueSender pathValueSender;
    private final FileUploader fileUploader;
    private final DataNode dataNode;
    private final DeliveryStatusMonitor deliveryStatusMonitor;
    private final ConnectionStateMachine connectionStateMachine;

    RequestSender(DataNode dataNode,
                  PathValueSender pathValueSender,
                  FileUploader fileUploader,
                  ConnectionStateMachine connectionStateMachine) {
        this.dataNode = dataNode;
        this.pathValueSender = pathValueSender;
        this.fileUploader = fileUploader;

        this.requestQueue = new ConcurrentLinkedQueue<>();
        this.processing = new AtomicBoolean(false);

        this.deliveryStatusMonitor = DeliveryStatusMonitor.install(dataNode);

        this.connectionStateMachine = connectionStateMachine;
        this.connectionStateMachine.addObserver(this);
    }

    void sendFile(long ts,
                  File file,
                  FileUploadListener listener,
                  CompletionCallback<DeliveryStatus> completion) {
        enqueue(new SendFileRequest(ts, file, listener, completion, this, fileUploader, dataNode, deliveryStatusMonitor));
    }

    void sendMessage(long ts,
                     String msg,
                     CompletionCallback<DeliveryStatus> completion,
                     DepartmentSelection departmentSelection) {
        enqueue(new SendMessageRequest(ts, msg, pathValueSender, completion, this, deliveryStatusMonitor, departmentSelection));
    }

    @VisibleForTesting
    void enqueue(Request request) {
        ConnectionStatus connectionStatus = connectionStateMachine.getData();
        // An idle sender on a failed or unreachable connection cancels the request instead of
        // queueing it; while another request is in flight the new one is queued regardless and
        // settled when that one completes.
        if (!processing.get() &&
                (connectionStatus == ConnectionStatus.FAILED || connectionStatus == ConnectionStatus.UNREACHABLE))
        {
            Logger.d(LOG_TAG, "enqueue: connectionStatus=%s | Cancelling incoming request...", connectionStatus);
            request.cancel();
            return;
        }

        requestQueue.add(request);
        drainQueue();
    }

    @Override
    @VisibleForTesting
    public void onCompleted(DeliveryStatus status) {
        if (status == DeliveryStatus.DELIVERED) {
            if (requestQueue.isEmpty()) {
                processing.set(false);
                // A request enqueued after the empty check saw processing still true; start it now.
                drainQueue();
            } else {
                // Processing stays true here, so the next request runs directly rather than
                // through drainQueue.
                requestQueue.remove().execute();
            }
        } else {
            Logger.d(LOG_TAG,
                     "onCompleted: deliveryStatus=%s | Current request failed, cancelling %d pending requests...",
                     status,
                     requestQueue.size()
            );

            // Any other status, CANCELLED included, cancels every pending request; cancel reports
            // only to each request's caller, so this loop does not re-enter onCompleted.
            while (!requestQueue.isEmpty()) {
                requestQueue.remove().cancel();
            }
            processing.set(false);
            drainQueue();
        }
    }

    @Override
    public void update(ConnectionStatus connectionStatus) {
        // Draining first lets a queued request start on any status change; what is left is then
        // cancelled if the connection is unreachable, or has failed with work still waiting.
        drainQueue();

        if (connectionStatus == ConnectionStatus.UNREACHABLE
                || (connectionStatus == ConnectionStatus.FAILED && CollectionUtils.isNotEmpty(requestQueue))) {
            Logger.d(LOG_TAG, "update: connectionStatus=%s | Cancelling %d pending requests...", connectionStatus, requestQueue.size());

            while (!requestQueue.isEmpty()) {
                requestQueue.remove().cancel();
            }
        }
    }

    private void drainQueue() {
        Logger.d(LOG_TAG, "drain queue: processing=%b, cs=%s, qs=%d", processing.get(), connectionStateMachine.getData(), requestQueue.size());

        // Only the caller that wins the compareAndSet from false to true starts a request, so two
        // concurrent drains cannot both start one.
        if (!requestQueue.isEmpty() && processing.compareAndSet(false, true)) {
            requestQueue.remove().execute();
        }
    }
}
