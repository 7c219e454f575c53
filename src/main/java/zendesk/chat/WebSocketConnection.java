/*
 * Implements Connection over one OkHttp WebSocket carrying JSON text frames. open() creates the
 * socket, and onOpen then sets CONNECTED. onClosing, onFailure and close() all go through end(),
 * which fails every write still awaiting a reply and then publishes the new status. send() numbers
 * each write from a counter and keeps its callback until a reply frame repeats that id. It fails
 * the write at once when no socket is open or the frame cannot be queued. Frames without an id are
 * pushes, forwarded to the DataNode under their path.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The connection over one WebSocket of JSON text frames. A write carries an id that the server's
 * reply repeats; a frame without an id is the server's data, handed to the data node.
 */
class WebSocketConnection extends WebSocketListener implements Connection {

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    private final String serverUrl;
    private final DataNode dataNode;
    private final ConnectionStateMachine connectionStateMachine;

    /**
     * Callbacks awaiting a reply, keyed by write id and guarded by this; end() empties the map, so
     * each callback fires once.
     */
    private final Map<Long, PendingWrite> pendingWrites = new HashMap<>();
    /**
     * Incremented before use, so ids start at 1 and are never reused across reconnects; a late
     * reply therefore cannot match a newer write.
     */
    private long lastWriteId;
    /**
     * The current socket, or null when none is open; the callbacks compare against it to ignore
     * events from a socket that has already ended.
     */
    private WebSocket webSocket;

    WebSocketConnection(@NonNull String serverUrl, @NonNull DataNode dataNode, @NonNull ConnectionStateMachine connectionStateMachine) {
        this.serverUrl = serverUrl;
        this.dataNode = dataNode;
        this.connectionStateMachine = connectionStateMachine;
    }

    @Override
    public synchronized void open() {
        // Only one socket at a time: open() while a socket is connecting or open does nothing.
        if (webSocket == null) {
            webSocket = client.newWebSocket(new okhttp3.Request.Builder().url(serverUrl).build(), this);
        }
    }

    @Override
    public void close() {
        final WebSocket current;
        // The socket is read under the lock, but closed outside it, and end() then returns early
        // if onClosing or onFailure has already ended this socket.
        synchronized (this) {
            current = webSocket;
        }
        if (current != null) {
            // 1000 is the WebSocket normal-closure code.
            current.close(1000, null);
            end(current, ConnectionStatus.DISCONNECTED, "closed");
        }
    }

    @Override
    public void send(@NonNull PathValue pathValue, @Nullable ZendeskCallback<PathValue> callback) {
        final JsonObject frame = new JsonObject();
        final WebSocket current;
        final long id;
        // The entry is registered before the frame goes out, so even an immediate reply finds it.
        synchronized (this) {
            current = webSocket;
            id = ++lastWriteId;
            // With no callback, no entry is kept, and onMessage drops the reply for this id.
            if (callback != null) {
                pendingWrites.put(id, new PendingWrite(pathValue, callback));
            }
        }
        frame.addProperty("id", id);
        frame.add("path", gson.toJsonTree(pathValue.getPath()));
        frame.add("value", gson.toJsonTree(pathValue.getValue()));
        // OkHttp's send returns false once the socket is closing or failed, or when its outgoing
        // queue is full; the entry is then reclaimed here.
        if (current == null || !current.send(gson.toJson(frame))) {
            final PendingWrite pendingWrite;
            synchronized (this) {
                pendingWrite = pendingWrites.remove(id);
            }
            // Still pending unless a closing socket has failed it already.
            if (pendingWrite != null) {
                pendingWrite.callback.onError(new ErrorResponseAdapter("not connected"));
            }
        }
    }

    @Override
    public void onOpen(@NonNull WebSocket socket, @NonNull Response response) {
        synchronized (this) {
            // A socket that has ended, or been replaced, must not set CONNECTED.
            if (socket != webSocket) {
                return;
            }
        }
        connectionStateMachine.setData(ConnectionStatus.CONNECTED);
    }

    @Override
    public void onMessage(@NonNull WebSocket socket, @NonNull String text) {
        final JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
        // A frame without an id carries a path and a value, for example the whole tree under
        // ["livechat"], which is handed to the DataNode unchanged.
        if (!frame.has("id")) {
            final List<String> path = new ArrayList<>();
            for (JsonElement key : frame.getAsJsonArray("path")) {
                path.add(key.getAsString());
            }
            dataNode.update(path, frame.get("value"));
            return;
        }

        final PendingWrite pendingWrite;
        synchronized (this) {
            // Removing the entry, rather than reading it, settles each write once; an unknown or
            // repeated id finds nothing and is ignored.
            pendingWrite = pendingWrites.remove(frame.get("id").getAsLong());
        }
        if (pendingWrite == null) {
            return;
        }
        final int status = frame.get("status").getAsInt();
        // Only status 200 counts as success; any other status reaches onError with both the reason
        // and the status, for example 400 and "unknown department".
        if (status == 200) {
            pendingWrite.callback.onSuccess(pendingWrite.pathValue);
        } else {
            pendingWrite.callback.onError(new ErrorResponseAdapter(frame.get("reason").getAsString(), status));
        }
    }

    @Override
    public void onClosing(@NonNull WebSocket socket, int code, @NonNull String reason) {
        // Answers the peer's close with a normal close, then ends the socket, passing on the
        // peer's reason.
        socket.close(1000, null);
        end(socket, ConnectionStatus.DISCONNECTED, reason);
    }

    @Override
    public void onFailure(@NonNull WebSocket socket, @NonNull Throwable t, @Nullable Response response) {
        // With a response, the server answered the HTTP upgrade before failing, which gives
        // FAILED; without one it was never reached, which gives UNREACHABLE. String.valueOf turns
        // a null message into "null".
        end(socket, response != null ? ConnectionStatus.FAILED : ConnectionStatus.UNREACHABLE, String.valueOf(t.getMessage()));
    }

    /**
     * Ends the socket if it is still the current one: the writes waiting for a reply fail, then
     * the status is set.
     */
    private void end(WebSocket socket, ConnectionStatus connectionStatus, String reason) {
        final List<PendingWrite> failedWrites;
        synchronized (this) {
            // Only the first end() for a socket goes past this check, so close() and onClosing
            // racing on the same socket fail the writes and set the status once.
            if (socket != webSocket) {
                return;
            }
            webSocket = null;
            // The entries are copied and cleared under the lock, and the callbacks run after
            // webSocket is already null, so a write sent from one of them fails at once.
            failedWrites = new ArrayList<>(pendingWrites.values());
            pendingWrites.clear();
        }
        for (PendingWrite pendingWrite : failedWrites) {
            pendingWrite.callback.onError(new ErrorResponseAdapter(reason));
        }
        connectionStateMachine.setData(connectionStatus);
    }

    /**
     * Keeps the original PathValue, so that a success can hand it back to the callback.
     */
    private static final class PendingWrite {
        private final PathValue pathValue;
        private final ZendeskCallback<PathValue> callback;

        private PendingWrite(PathValue pathValue, ZendeskCallback<PathValue> callback) {
            this.pathValue = pathValue;
            this.callback = callback;
        }
    }
}
