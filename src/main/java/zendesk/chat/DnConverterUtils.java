/*
 * Converts the server's data into public models, and builds the local logs for sent messages and
 * files.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Turns the server's data into the public models, and sent messages into local logs.
 */
final class DnConverterUtils {

    private DnConverterUtils() {
    }

    @Nullable
    static ChatSettings chatSettings(@Nullable DnModels.Settings settings) {
        // A null input gives a null result.
        return settings == null ? null
                : new ChatSettings(settings.fileSendingEnabled, settings.allowedFileTypes, settings.maxFileSize);
    }

    static ChatLog.Message message(long timestamp, String message, @NonNull DataStore dataStore, DeliveryStatus deliveryStatus) {
        // The id is the timestamp in decimal, so 1234 gives "1234". Two logs with the same
        // timestamp would share an id, and the later insert would replace the earlier one in
        // ChatStateStore.
        return new ChatLog.Message(String.valueOf(timestamp), timestamp, displayName(dataStore), deliveryStatus, message);
    }

    static ChatLog.AttachmentMessage attachmentMessage(long timestamp, File file, @NonNull DataStore dataStore, DeliveryStatus deliveryStatus) {
        return new ChatLog.AttachmentMessage(String.valueOf(timestamp), timestamp, displayName(dataStore), deliveryStatus, new Attachment(file));
    }

    @Nullable
    private static String displayName(DataStore dataStore) {
        final VisitorInfo visitorInfo = dataStore.getObservableVisitorInfo().getData();
        return visitorInfo == null ? null : visitorInfo.getName();
    }
}
