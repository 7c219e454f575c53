/*
 * Wraps each write in a Runnable that asks the provider for the PathValue and passes it to
 * Connection.send, and drains these first in, first out. A drain runs after every enqueue and on
 * every status update. It rereads the state machine before each write, so it stops as soon as the
 * status leaves CONNECTED, and the remaining writes wait for a later update.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendesk.service.ZendeskCallback;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Sends the writes in the order queued, while the connection is CONNECTED, and holds them until
 * then.
 */
class PathValueSender implements Observer<ConnectionStatus> {

    private final Connection connection;
    private final ConnectionStateMachine connectionStateMachine;
    /**
     * Entries that were already run are removed, so a write handed to the connection is never
     * queued again, whatever its outcome.
     */
    private final Queue<Runnable> writes = new ArrayDeque<>();

    PathValueSender(@NonNull Connection connection, @NonNull ConnectionStateMachine connectionStateMachine) {
        this.connection = connection;
        this.connectionStateMachine = connectionStateMachine;
    }

    void enqueue(@NonNull final PathValue pathValue, @Nullable ZendeskCallback<PathValue> callback) {
        enqueue(new PathValueProvider() {
            @Override
            public PathValue provide() {
                return pathValue;
            }
        }, callback);
    }

    /**
     * Synchronized with send(), so concurrent enqueues and drains cannot reorder writes; the drain
     * runs on the calling thread and holds the lock through Connection.send.
     */
    synchronized void enqueue(@NonNull final PathValueProvider pathValueProvider, @Nullable final ZendeskCallback<PathValue> callback) {
        writes.add(new Runnable() {
            @Override
            public void run() {
                connection.send(pathValueProvider.provide(), callback);
            }
        });
        send();
    }

    @Override
    public void update(ConnectionStatus connectionStatus) {
        send();
    }

    private synchronized void send() {
        while (connectionStateMachine.getData() == ConnectionStatus.CONNECTED && !writes.isEmpty()) {
            writes.remove().run();
        }
    }
}
