/*
 * Builds a chat session and wires its parts together. One DataNode and one ConnectionStateMachine
 * are shared: the store observes the node, and the connection and senders are given the same node
 * and status. Before returning the session, the factory starts a visitor-active signal on its own
 * single-threaded daemon scheduler.
 */
package zendesk.chat;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The start: builds a chat session and joins all of its parts.
 */
public final class ChatSessionFactory {

    /**
     * There are no instances; create is the only entry point.
     */
    private ChatSessionFactory() {
    }

    /**
     * @param serverUrl the chat server's WebSocket URL, the caller's setting
     */
    @NonNull
    public static ChatSession create(@NonNull String serverUrl) {
        // Every part that takes the node gets this single instance, so they all work on one copy
        // of the server's data.
        final DataNode dataNode = new DataNode();
        final DataStore dataStore = new DataStore(dataNode);
        // The state machine is taken from the store rather than made anew, so the status that the
        // connection and senders are given is the same one the store exposes.
        final ConnectionStateMachine connectionStateMachine = dataStore.getConnectionStateMachine();
        final Connection connection = new WebSocketConnection(serverUrl, dataNode, connectionStateMachine);
        final PathValueSender pathValueSender = new PathValueSender(connection, connectionStateMachine);
        final RequestSender requestSender = new RequestSender(dataNode, pathValueSender, new FileUploader(connection), connectionStateMachine);

        // The visitor is active while the session exists.
        VisitorActiveSignal.create(connection, connectionStateMachine, Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                // Making the thread a daemon means this scheduler alone does not keep the JVM
                // running. The name appears in thread dumps.
                final Thread thread = new Thread(runnable, "VisitorActiveSignal");
                thread.setDaemon(true);
                return thread;
            }
        })).setVisitorActive(true);

        // Each call to create builds its own queue and its own id generator, so separate sessions
        // share none of this state.
        return new DefaultChatSession(dataStore, connection, new ConcurrentLinkedQueue<Runnable>(),
                pathValueSender, requestSender, new MessageIdGenerator());
    }
}
