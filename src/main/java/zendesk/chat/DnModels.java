/*
 * The shapes Gson decodes from the data node. Field names must match the server's JSON keys.
 */
package zendesk.chat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The server's data, as Gson reads it from the data node.
 */
final class DnModels {

    /**
     * This list is immutable, so DnUpdateModels copies it before appending keys.
     */
    static final List<String> PATH_LIVE_CHAT = Collections.singletonList("livechat");

    private DnModels() {
    }

    static class LiveChat {
        Channel channel;

        Channel getChannel() {
            return channel;
        }
    }

    static class Channel {
        String chatId;
        Map<String, ChatLog> log;

        Map<String, ChatLog> getLog() {
            return log;
        }
    }

    /**
     * This is not the public zendesk.chat.ChatLog; inside DnModels the name ChatLog means this
     * class, as in Channel.log. Its boxed fields are null when the key is absent.
     */
    static class ChatLog {
        Long messageId;
        String chatId;
        Boolean failed;
        Boolean unverified;
    }

    /**
     * Primitive fields stay false or 0 when the key is absent.
     */
    static class Settings {
        boolean fileSendingEnabled;
        List<String> allowedFileTypes;
        long maxFileSize;
    }
}
