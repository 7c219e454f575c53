/*
 * Immutable pair of a key path and a value; WebSocketConnection writes them as a frame's path and
 * value fields.
 */
package zendesk.chat;

import java.util.List;

/**
 * One write: the value to set at a path of the server's data.
 */
final class PathValue {

    private final List<String> path;
    private final Object value;

    PathValue(List<String> path, Object value) {
        this.path = path;
        this.value = value;
    }

    List<String> getPath() {
        return path;
    }

    Object getValue() {
        return value;
    }
}
