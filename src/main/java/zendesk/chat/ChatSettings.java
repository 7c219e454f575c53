/*
 * Immutable file-sending settings, built by DnConverterUtils from the server's settings: whether
 * sending is enabled, which file types are allowed, and the largest allowed size.
 */
package zendesk.chat;

import java.util.List;

/**
 * The account's file sending settings.
 */
public class ChatSettings {

    /**
     * When the server omits these keys, Gson leaves false, null and 0 in DnModels.Settings, and
     * those defaults pass straight through to here.
     */
    private final boolean fileSendingEnabled;
    private final List<String> allowedFileTypes;
    private final long maxFileSize;

    ChatSettings(boolean fileSendingEnabled, List<String> allowedFileTypes, long maxFileSize) {
        this.fileSendingEnabled = fileSendingEnabled;
        this.allowedFileTypes = allowedFileTypes;
        this.maxFileSize = maxFileSize;
    }

    public boolean isFileSendingEnabled() {
        return fileSendingEnabled;
    }

    public List<String> getAllowedFileTypes() {
        return allowedFileTypes;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }
}
