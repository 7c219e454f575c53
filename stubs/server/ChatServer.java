// A small replacement of the chat server, on MockWebServer: it keeps the livechat tree, stores each
// write, answers it, and pushes the channel as a chat starts, takes a message or file and ends.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ChatServer {

    private final Gson gson = new Gson();
    private final JsonObject liveChat;
    private MockWebServer server;
    private int port;
    private int chats;
    private int logs;

    /**
     * @param liveChatJson the starting livechat tree: the account's departments and the settings
     */
    public ChatServer(String liveChatJson) {
        liveChat = JsonParser.parseString(liveChatJson).getAsJsonObject();
    }

    /**
     * Starts on a free port, or again on the same port after a shutdown.
     */
    public void start() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, Response response) {
                        synchronized (ChatServer.this) {
                            push(socket, "livechat");
                        }
                    }

                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        receive(socket, JsonParser.parseString(text).getAsJsonObject());
                    }

                    @Override
                    public void onClosing(WebSocket socket, int code, String reason) {
                        socket.close(1000, null);
                    }
                });
            }
        });
        // A port chosen here, not by the server, lets the sockets reuse it on a restart.
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
        }
        server.start(port);
    }

    public String url() {
        return server.url("/").toString().replaceFirst("^http", "ws");
    }

    /**
     * The stored value at a path under livechat, or null.
     */
    public synchronized JsonElement value(String... path) {
        JsonElement element = liveChat;
        for (String key : path) {
            element = element != null && element.isJsonObject() ? element.getAsJsonObject().get(key) : null;
        }
        return element;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private synchronized void receive(WebSocket socket, JsonObject write) {
        final List<String> path = new ArrayList<>();
        for (JsonElement key : write.getAsJsonArray("path")) {
            path.add(key.getAsString());
        }
        final String at = String.join("/", path.subList(1, path.size()));
        final JsonElement value = write.get("value");
        final JsonObject reply = new JsonObject();
        reply.add("id", write.get("id"));

        if (at.equals("profile/departmentId") && value != null && !hasDepartment(value.getAsLong())) {
            reply.addProperty("status", 400);
            reply.addProperty("reason", "unknown department");
            socket.send(gson.toJson(reply));
            return;
        }
        set(path.subList(1, path.size()), value);
        reply.addProperty("status", 200);
        socket.send(gson.toJson(reply));

        final JsonObject profile = object(liveChat, "profile");
        final JsonObject channel = object(liveChat, "channel");
        switch (at) {
            case "profile/addTags":
            case "profile/removeTags":
                final JsonArray tags = profile.has("tags") ? profile.getAsJsonArray("tags") : new JsonArray();
                for (JsonElement tag : value.getAsJsonArray()) {
                    tags.remove(tag);
                    if (at.endsWith("addTags")) {
                        tags.add(tag);
                    }
                }
                profile.add("tags", tags);
                break;
            case "profile/appendNotes":
                profile.addProperty("notes", profile.has("notes")
                        ? profile.get("notes").getAsString() + "\n" + value.getAsString() : value.getAsString());
                break;
            case "channel/end":
                channel.remove("chatId");
                channel.remove("log");
                push(socket, "livechat", "channel");
                break;
            case "channel/request":
            case "channel/message":
            case "channel/file":
                if (!channel.has("chatId")) {
                    channel.addProperty("chatId", "chat-" + ++chats);
                }
                if (at.equals("channel/request")) {
                    push(socket, "livechat", "channel");
                    break;
                }
                final JsonObject entry = new JsonObject();
                final String text = at.equals("channel/message") ? "msg" : "name";
                entry.add("messageId", value.getAsJsonObject().get("messageId"));
                entry.add(text, value.getAsJsonObject().get(text));
                entry.addProperty("unverified", true);
                object(channel, "log").add("log-" + ++logs, entry);
                push(socket, "livechat", "channel");
                entry.remove("unverified");
                entry.add("chatId", channel.get("chatId"));
                push(socket, "livechat", "channel");
                break;
            default:
                break;
        }
    }

    private boolean hasDepartment(long id) {
        for (JsonElement department : liveChat.getAsJsonObject("account").getAsJsonArray("departments")) {
            if (department.getAsJsonObject().get("id").getAsLong() == id) {
                return true;
            }
        }
        return false;
    }

    private void set(List<String> path, JsonElement value) {
        JsonObject parent = liveChat;
        for (String key : path.subList(0, path.size() - 1)) {
            parent = object(parent, key);
        }
        final String key = path.get(path.size() - 1);
        if (value == null || value.isJsonNull()) {
            parent.remove(key);
        } else {
            parent.add(key, value);
        }
    }

    private static JsonObject object(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }

    // Pushes the value at the path, the leading livechat included, as it is now.
    private void push(WebSocket socket, String... path) {
        final JsonObject push = new JsonObject();
        push.add("path", gson.toJsonTree(Arrays.asList(path)));
        push.add("value", path.length == 1 ? liveChat : value(Arrays.copyOfRange(path, 1, path.length)));
        socket.send(gson.toJson(push));
    }
}
