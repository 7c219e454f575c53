/*
 * The link to the chat server. Each send carries a path and value, and its result or error goes to
 * an optional callback; FileUploader sends through this interface.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendesk.service.ZendeskCallback;

/**
 * The link to the chat server: writes go out, the server's data comes in.
 */
interface Connection {

    void open();

    void close();

    void send(@NonNull PathValue pathValue, @Nullable ZendeskCallback<PathValue> callback);
}
