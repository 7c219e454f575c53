/*
 * Builds the writes the session sends. Each write is a PathValue whose path is livechat followed
 * by the given keys. Chat actions go under livechat/channel, visitor profile changes go under
 * livechat/profile, and the offline form goes directly under livechat.
 */
package zendesk.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The writes that the session sends, each a value at a path under livechat.
 */
final class DnUpdateModels {

    private DnUpdateModels() {
    }

    static PathValue createChatMessage(long timestamp, String message, Long departmentId) {
        // A LinkedHashMap keeps the keys in the order messageId, msg, departmentId. departmentId
        // may be null. The timestamp used as messageId matches the local log's id, just as
        // FileUploader sends its messageId parsed from that id.
        final Map<String, Object> value = new LinkedHashMap<>();
        value.put("messageId", timestamp);
        value.put("msg", message);
        value.put("departmentId", departmentId);
        return liveChat(value, "channel", "message");
    }

    static PathValue createEndChatFlag() {
        return liveChat(true, "channel", "end");
    }

    static PathValue chatRating(ChatRating chatRating) {
        return liveChat(chatRating, "channel", "rating");
    }

    static PathValue chatComment(String chatComment) {
        return liveChat(chatComment, "channel", "comment");
    }

    static PathValue chatTranscript(String transcriptEmail) {
        return liveChat(transcriptEmail, "channel", "transcriptEmail");
    }

    static PathValue createRequestChat() {
        return liveChat(true, "channel", "request");
    }

    static PathValue createVisitorTypingStatus(boolean isTyping) {
        return liveChat(isTyping, "channel", "typing");
    }

    static PathValue offlineForm(OfflineForm offlineForm) {
        return liveChat(offlineForm, "offlineForm");
    }

    /**
     * The Long may be null.
     */
    static PathValue createDepartmentPref(Long departmentId) {
        return liveChat(departmentId, "profile", "departmentId");
    }

    static PathValue createVisitorInfoUpdate(VisitorInfo visitorInfo) {
        return liveChat(visitorInfo, "profile", "visitorInfo");
    }

    static PathValue createPushTokenUpdate(String pushToken) {
        return liveChat(pushToken, "profile", "pushToken");
    }

    static PathValue createVisitorPathUpdate(VisitorPath visitorPath) {
        return liveChat(visitorPath, "profile", "path");
    }

    static PathValue createVisitorTags(List<String> tags) {
        // Adding and removing tags use separate paths, addTags and removeTags, and each carries
        // only the given list.
        return liveChat(tags, "profile", "addTags");
    }

    static PathValue removeVisitorTags(List<String> tags) {
        return liveChat(tags, "profile", "removeTags");
    }

    static PathValue setNotes(String note) {
        // setNotes writes to notes, while appendNotes writes to a separate appendNotes key.
        return liveChat(note, "profile", "notes");
    }

    static PathValue appendNotes(String note) {
        return liveChat(note, "profile", "appendNotes");
    }

    static PathValue createVisitorActive() {
        // Always writes true; there is no builder here for false.
        return liveChat(true, "profile", "active");
    }

    static PathValue liveChat(Object value, String... path) {
        // The base path is copied because the singleton list cannot grow. For example, liveChat(v,
        // "profile", "pushToken") gives [livechat, profile, pushToken], and with no keys the path
        // is just [livechat].
        final List<String> fullPath = new ArrayList<>(DnModels.PATH_LIVE_CHAT);
        fullPath.addAll(Arrays.asList(path));
        return new PathValue(fullPath, value);
    }
}
