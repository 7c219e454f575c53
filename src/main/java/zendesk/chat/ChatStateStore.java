/*
 * Keeps the local chat logs keyed by id and the chat status. Every insert, delete or status change
 * publishes a fresh ChatState. All mutators are synchronized and publish while holding the lock,
 * so observers run under this store's lock and must not wait on another thread that needs it.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The local chat logs by id, in insertion order, and the chat status. Each change publishes a new
 * chat state.
 */
class ChatStateStore extends ObservableData<ChatState> {

    /**
     * A LinkedHashMap keeps insertion order. Putting an existing key again replaces the value but
     * leaves its position unchanged.
     */
    private final Map<String, ChatLog> chatLogs = new LinkedHashMap<>();
    private ChatSessionStatus chatSessionStatus;

    ChatStateStore() {
        // Starting with an empty state rather than null means an observer added with notifyNow
        // hears a state right away.
        super(new ChatState(new ArrayList<ChatLog>(), null));
    }

    synchronized void insertLocalMessageLog(@NonNull ChatLog.Message message) {
        insert(message);
    }

    synchronized void insertLocalAttachmentMessageLog(@NonNull ChatLog.AttachmentMessage attachmentMessage) {
        insert(attachmentMessage);
    }

    @Nullable
    synchronized ChatLog findChatLog(@NonNull String id) {
        return chatLogs.get(id);
    }

    /**
     * Returns null when the id is unknown or belongs to an attachment log. In that case nothing is
     * removed and nothing is published.
     */
    @Nullable
    synchronized ChatLog.Message deleteLocalMessageLog(@NonNull String id) {
        return delete(id, ChatLog.Message.class);
    }

    @Nullable
    synchronized ChatLog.AttachmentMessage deleteLocalAttachmentMessageLog(@NonNull String id) {
        return delete(id, ChatLog.AttachmentMessage.class);
    }

    synchronized void updateChatStatus(ChatSessionStatus chatSessionStatus) {
        // The status is stored even when it equals the current one. Publishing always notifies
        // observers anyway, because every ChatState is a new object.
        this.chatSessionStatus = chatSessionStatus;
        publish();
    }

    // The same id keeps its place.
    private void insert(ChatLog chatLog) {
        chatLogs.put(chatLog.getId(), chatLog);
        publish();
    }

    private <L extends ChatLog> L delete(String id, Class<L> type) {
        final ChatLog chatLog = chatLogs.get(id);
        // isInstance(null) is false, so a missing id takes this branch as well.
        if (!type.isInstance(chatLog)) {
            return null;
        }
        chatLogs.remove(id);
        publish();
        return type.cast(chatLog);
    }

    private void publish() {
        // ChatState does not override equals, so setData always treats the new state as a change
        // and notifies every observer.
        setData(new ChatState(new ArrayList<>(chatLogs.values()), chatSessionStatus));
    }
}
