/*
 * Uploads a file as a single write to livechat/channel/file. The write holds the message id, the
 * file name and the whole content in base64. Every outcome reaches the completion callback as a
 * DeliveryStatus.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads a file as one write to channel/file, its content in base64.
 */
class FileUploader {

    private final Connection connection;

    FileUploader(@NonNull Connection connection) {
        this.connection = connection;
    }

    /**
     * The id must be a decimal long; otherwise Long.valueOf throws before completion is ever
     * called. Ids made by DnConverterUtils are decimal timestamps, so they parse.
     */
    void send(@NonNull String id, @NonNull final File file, @Nullable final FileUploadListener fileUploadListener,
              @NonNull final CompletionCallback<DeliveryStatus> completion) {
        final Map<String, Object> value = new LinkedHashMap<>();
        value.put("messageId", Long.valueOf(id));
        value.put("name", file.getName());
        try {
            // The whole file is held in memory, and base64 makes it about a third larger. For
            // example, 1048576 bytes become 349526 groups of 4, which is 1398104 characters.
            value.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            // When reading fails, completion gets FAILED_UNKNOWN_REASON and nothing is sent.
            completion.onCompleted(DeliveryStatus.FAILED_UNKNOWN_REASON);
            return;
        }

        connection.send(DnUpdateModels.liveChat(value, "channel", "file"), new ZendeskCallback<PathValue>() {
            @Override
            public void onSuccess(PathValue pathValue) {
                if (fileUploadListener != null) {
                    // There are no intermediate updates; the file's length is reported as both
                    // uploaded and total.
                    fileUploadListener.onProgress(file.length(), file.length());
                }
                completion.onCompleted(DeliveryStatus.DELIVERED);
            }

            @Override
            public void onError(ErrorResponse error) {
                // The error's status picks the failure, so 413 gives FAILED_FILE_SIZE_TOO_LARGE.
                completion.onCompleted(DeliveryStatus.fromHttpStatusCode(error.getStatus()));
            }
        });
    }
}
