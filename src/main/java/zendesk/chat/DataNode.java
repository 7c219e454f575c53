/*
 * Keeps the server's data as a Gson JSON tree and lets observers watch paths in it. update writes
 * one value at a path, creating objects along the way, then notifies every observer whose path is
 * a prefix of the written path or has it as a prefix. Values are read and decoded while holding
 * the node's lock, but observers are called only after the lock is released. getValue decodes any
 * subtree into a given class, and DataStore uses it to turn paths into models.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's data as a JSON tree. Each update tells the observers of every path on, above or
 * below the updated one.
 */
class DataNode {

    private final Gson gson = new Gson();
    private final JsonObject root = new JsonObject();
    /**
     * observe does not take the node's lock, so the copy-on-write list lets it add an observer
     * while update is iterating.
     */
    private final List<PathObserver<?>> observers = new CopyOnWriteArrayList<>();

    /**
     * The path must not be empty, since subList(0, -1) would throw.
     */
    void update(@NonNull List<String> path, @Nullable JsonElement value) {
        final List<Runnable> notifications = new ArrayList<>();
        synchronized (this) {
            JsonObject parent = root;
            for (String key : path.subList(0, path.size() - 1)) {
                // A missing key, or a key holding a non-object, is replaced by an empty object and
                // its old value is lost. For example, writing x at [a, b] when a holds a string
                // makes a into {b: x}.
                if (!(parent.get(key) instanceof JsonObject)) {
                    parent.add(key, new JsonObject());
                }
                parent = parent.getAsJsonObject(key);
            }
            // Gson stores a null value as JsonNull, and getValue reads that back as null.
            parent.add(path.get(path.size() - 1), value);
            for (PathObserver<?> observer : observers) {
                // For example, a write to [livechat, channel, message] notifies observers of
                // [livechat] and of deeper paths such as [livechat, channel, message, msg], but
                // not observers of [livechat, settings].
                if (isPrefix(observer.path, path) || isPrefix(path, observer.path)) {
                    notifications.add(observer.notification());
                }
            }
        }
        for (Runnable notification : notifications) {
            notification.run();
        }
    }

    @Nullable
    synchronized <T> T getValue(@NonNull List<String> path, @NonNull Class<T> type) {
        JsonElement element = root;
        for (String key : path) {
            element = element instanceof JsonObject ? ((JsonObject) element).get(key) : null;
        }
        return element == null || element.isJsonNull() ? null : gson.fromJson(element, type);
    }

    <T> void observe(@NonNull List<String> path, @NonNull Class<T> type, @NonNull Observer<T> observer) {
        observers.add(new PathObserver<>(path, type, observer));
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        // Equal lists count as prefixes of each other, and [a] is a prefix of [a, b].
        return prefix.size() <= path.size() && prefix.equals(path.subList(0, prefix.size()));
    }

    private final class PathObserver<T> {
        private final List<String> path;
        private final Class<T> type;
        private final Observer<T> observer;

        private PathObserver(List<String> path, Class<T> type, Observer<T> observer) {
            this.path = path;
            this.type = type;
            this.observer = observer;
        }

        // Reads the value now, under the node's lock, and hands it on later, outside of it.
        private Runnable notification() {
            // Each observer reads through its own path and type, so an observer of [livechat]
            // receives the whole subtree decoded as DnModels.LiveChat.
            final T value = getValue(path, type);
            return new Runnable() {
                @Override
                public void run() {
                    observer.update(value);
                }
            };
        }
    }
}
