/*
 * The public operations of a visitor's chat: connecting, sending writes such as messages, files,
 * ratings and profile changes, and observing the session's state. Every write takes an optional
 * callback, and passing null means the caller does not hear the result. Sending a message or a
 * file returns a ChatLog for the sent item. The id of that log is the string that
 * deleteFailedChatLog and the resend methods take later. Observers are tied to an
 * ObservationScope, and cancelling that scope removes all of them at once.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.List;

/**
 * The visitor's chat with the support team.
 */
public interface ChatSession {

    void connect();

    void disconnect();

    void endChat(@Nullable ZendeskCallback<Void> callback);

    void sendChatRating(@NonNull ChatRating chatRating, @Nullable ZendeskCallback<Void> callback);

    void sendChatComment(@NonNull String chatComment, @Nullable ZendeskCallback<Void> callback);

    void sendEmailTranscript(@NonNull String transcriptEmail, @Nullable ZendeskCallback<Void> callback);

    /**
     * A department can be chosen in two ways: by name, which may be null, or by the numeric id
     * found in the account's department list.
     */
    void setDepartment(@Nullable String departmentName, @Nullable ZendeskCallback<Void> callback);

    void setDepartment(long departmentId, @Nullable ZendeskCallback<Void> callback);

    void setVisitorInfo(@NonNull VisitorInfo visitorInfo, @Nullable ZendeskCallback<Void> callback);

    @Deprecated
    void requestChat();

    void sendTyping(boolean isTyping);

    void sendOfflineForm(OfflineForm offlineForm, @Nullable ZendeskCallback<Void> callback);

    void sendPushToken(@Nullable String pushToken, @Nullable ZendeskCallback<Void> callback);

    void sendVisitorPath(@NonNull VisitorPath visitorPath, @Nullable ZendeskCallback<Void> callback);

    void addVisitorTags(@NonNull List<String> tags, @Nullable ZendeskCallback<Void> callback);

    void removeVisitorTags(@NonNull List<String> tags, @Nullable ZendeskCallback<Void> callback);

    void setVisitorNote(@NonNull String note, @Nullable ZendeskCallback<Void> callback);

    void appendVisitorNote(@NonNull String note, @Nullable ZendeskCallback<Void> callback);

    /**
     * When a listener is given, it receives progress as bytes uploaded against content length.
     */
    ChatLog.AttachmentMessage sendFile(@NonNull File file,
                                       @Nullable ZendeskCallback<ChatLog.AttachmentMessage> callback,
                                       @Nullable FileUploadListener fileUploadListener);

    ChatLog.Message sendMessage(@NonNull String message, @Nullable ZendeskCallback<ChatLog.Message> callback);

    /**
     * Expects the id of a ChatLog returned by sendMessage, sendFile or one of the resend methods.
     */
    boolean deleteFailedChatLog(@NonNull String failedChatLogId);

    ChatLog.Message resendFailedMessage(@NonNull String failedChatLogId, @Nullable ZendeskCallback<ChatLog.Message> callback);

    ChatLog.AttachmentMessage resendFailedFile(@NonNull String failedChatLogId,
                                               @Nullable ZendeskCallback<ChatLog.AttachmentMessage> callback,
                                               @Nullable FileUploadListener fileUploadListener);

    /**
     * Annotated as never null, so callers need no null check.
     */
    @NonNull
    ConnectionStatus getConnectionStatus();

    /**
     * The observer stays registered until the given scope is cancelled, and the same holds for the
     * observe methods below.
     */
    void observeConnectionStatus(@NonNull ObservationScope scope, @NonNull Observer<ConnectionStatus> observer);

    void observeChatState(@NonNull ObservationScope scope, @NonNull Observer<ChatState> observer);

    void observeChatSettings(@NonNull ObservationScope scope, @NonNull Observer<ChatSettings> observer);

    void observeAccount(@NonNull ObservationScope scope, @NonNull Observer<Account> observer);

    void observeVisitorInfo(@NonNull ObservationScope scope, @NonNull Observer<VisitorInfo> observer);
}
