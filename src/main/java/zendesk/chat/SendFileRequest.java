/*
 * Uploads one attachment after checking it against the chat settings, then waits for the server to
 * report its delivery. validateFileSending rejects the file with a specific status when settings
 * are missing, file sending is off, the extension is not allowed or the file is too large. A
 * successful upload only registers this object with the delivery status monitor under the
 * timestamp, and the final status arrives in onDeliveryStatusChanged. Each outcome goes to the
 * caller's callback first, then to the internal one.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.zendesk.logger.Logger;
import com.zendesk.util.FileUtils;

import java.io.File;
import java.util.Arrays;

final class SendFileRequest implements Request, DeliveryStatusMonitor.Listener, CompletionCallback<DeliveryStatus> {
    private static final String LOG_TAG = "SendFileRequest";

    private final long ts;
    private final File file;
    private final FileUploadListener fileUploadListener;

    private final CompletionCallback<DeliveryStatus> externalCompletion;
    private final CompletionCallback<DeliveryStatus> internalCompletion;

    private final FileUploader fileUploader;
    private final DataNode dataNode;
    private final DeliveryStatusMonitor deliveryStatusMonitor;

    SendFileRequest(long ts,
                    File file,
                    FileUploadListener fileUploadListener,
                    CompletionCallback<DeliveryStatus> externalCompletion,
                    CompletionCallback<DeliveryStatus> internalCompletion,
                    FileUploader fileUploader,
                    DataNode dataNode,
                    DeliveryStatusMonitor deliveryStatusMonitor
    ) {
        this.ts = ts;
        this.file = file;
        this.fileUploadListener = fileUploadListener;
        this.externalCompletion = externalCompletion;
        this.internalCompletion = internalCompletion;
        this.fileUploader = fileUploader;
        this.dataNode = dataNode;
        this.deliveryStatusMonitor = deliveryStatusMonitor;
    }

    @Override
    public void execute() {
        Logger.d(LOG_TAG, "Sending an attachment(%d)... ", ts);

        DnModels.Settings settings = dataNode.getValue(Arrays.asList("livechat", "settings"), DnModels.Settings.class);
        ChatSettings chatSettings = DnConverterUtils.chatSettings(settings);

        if (validateFileSending(chatSettings)) {
            // The timestamp serves as both the upload identifier and the monitor key; this object
            // receives the upload result in onCompleted.
            fileUploader.send(String.valueOf(ts), file, fileUploadListener, this);
        }
    }

    @Override
    public void cancel() {
        // Only the caller hears of a cancel; the internal callback is not called, which keeps the
        // sender's cancel loops from re-entering its completion handler.
        deliveryStatusMonitor.unregisterListener(ts);
        externalCompletion.onCompleted(DeliveryStatus.CANCELLED);
    }

    @Override
    @VisibleForTesting
    public void onCompleted(DeliveryStatus status) {
        if (status == DeliveryStatus.DELIVERED) {
            // A delivered upload does not end the request: it stays open until the monitor reports
            // a non-pending status for this timestamp.
            deliveryStatusMonitor.registerListener(ts, this);
        } else {
            externalCompletion.onCompleted(status);
            internalCompletion.onCompleted(status);
        }
    }

    @VisibleForTesting
    boolean validateFileSending(@Nullable ChatSettings chatSettings) {
        if (chatSettings == null) {
            externalCompletion.onCompleted(DeliveryStatus.CANCELLED);
            internalCompletion.onCompleted(DeliveryStatus.CANCELLED);
            return false;
        }

        if (!chatSettings.isFileSendingEnabled()) {
            externalCompletion.onCompleted(DeliveryStatus.FAILED_FILE_SENDING_DISABLED);
            internalCompletion.onCompleted(DeliveryStatus.FAILED_FILE_SENDING_DISABLED);
            return false;
        }

        // The extension returned by FileUtils must match an entry of the allowed list exactly,
        // since the check is a collection contains.
        if (!chatSettings.getAllowedFileTypes().contains(FileUtils.getFileExtension(file.getName()))) {
            externalCompletion.onCompleted(DeliveryStatus.FAILED_UNSUPPORTED_FILE_TYPE);
            internalCompletion.onCompleted(DeliveryStatus.FAILED_UNSUPPORTED_FILE_TYPE);
            return false;
        }

        // A file exactly at the limit passes: with a limit of 1000, a 1000-byte file is uploaded
        // and a 1001-byte file fails with FAILED_FILE_SIZE_TOO_LARGE.
        if (file.length() > chatSettings.getMaxFileSize()) {
            externalCompletion.onCompleted(DeliveryStatus.FAILED_FILE_SIZE_TOO_LARGE);
            internalCompletion.onCompleted(DeliveryStatus.FAILED_FILE_SIZE_TOO_LARGE);
            return false;
        }

        return true;
    }

    @Override
    public void onDeliveryStatusChanged(@NonNull DeliveryStatus deliveryStatus) {
        // Pending updates are ignored so the listener stays registered until a final status
        // arrives.
        if (deliveryStatus == DeliveryStatus.PENDING) {
            return;
        }

        deliveryStatusMonitor.unregisterListener(ts);
        externalCompletion.onCompleted(deliveryStatus);
        internalCompletion.onCompleted(deliveryStatus);
    }
}
