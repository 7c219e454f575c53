/*
 * An immutable snapshot published by ChatStateStore, holding the logs in insertion order and the
 * status, which is null until it is set.
 */
package zendesk.chat;

import java.util.List;

/**
 * The local chat logs, in insertion order, and the chat session status.
 */
public class ChatState {

    /**
     * Each published state gets a list of its own, so later changes to the store do not show up in
     * a state that an observer already holds.
     */
    private final List<ChatLog> chatLogs;
    private final ChatSessionStatus chatSessionStatus;

    ChatState(List<ChatLog> chatLogs, ChatSessionStatus chatSessionStatus) {
        this.chatLogs = chatLogs;
        this.chatSessionStatus = chatSessionStatus;
    }

    public List<ChatLog> getChatLogs() {
        return chatLogs;
    }

    public ChatSessionStatus getChatSessionStatus() {
        return chatSessionStatus;
    }
}
