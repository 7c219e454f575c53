/*
 * Checks three rules on single components, without a server. File settings must refuse a file
 * before any upload. The delivery monitor must report a log's status as the data node changes.
 * RequestSender must cancel its waiting requests when the connection becomes UNREACHABLE. Each
 * test builds its own DataNode and state machine, and feeds JSON into the node directly at
 * livechat paths, the way server pushes arrive.
 */
package zendesk.chat;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that sending and delivery rest on.
 */
public class DeliveryRulesTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileSettingsChecksFailWithoutUploading() throws Exception {
        final File file = folder.newFile("note.txt");
        Files.write(file.toPath(), new byte[10]);
        // The same 10-byte note.txt fails each rule in turn: sending is disabled, txt is not
        // allowed, and a maximum of 9 is below 10.
        assertEquals(DeliveryStatus.FAILED_FILE_SENDING_DISABLED, sendFile(file, "{\"fileSendingEnabled\":false,\"allowedFileTypes\":[\"txt\"],\"maxFileSize\":10}"));
        assertEquals(DeliveryStatus.FAILED_UNSUPPORTED_FILE_TYPE, sendFile(file, "{\"fileSendingEnabled\":true,\"allowedFileTypes\":[\"png\"],\"maxFileSize\":10}"));
        assertEquals(DeliveryStatus.FAILED_FILE_SIZE_TOO_LARGE, sendFile(file, "{\"fileSendingEnabled\":true,\"allowedFileTypes\":[\"txt\"],\"maxFileSize\":9}"));
        // With a maximum of exactly 10 the file reaches the uploader, so a file whose size equals
        // the limit passes.
        assertEquals("uploaded", sendFile(file, "{\"fileSendingEnabled\":true,\"allowedFileTypes\":[\"txt\"],\"maxFileSize\":10}"));
    }

    @Test
    public void deliveryListenerHearsPendingThenDelivered() {
        final DataNode dataNode = new DataNode();
        final List<DeliveryStatus> statuses = new ArrayList<>();
        // Listens for message id 5 only; updates to the channel node drive the listener.
        DeliveryStatusMonitor.install(dataNode).registerListener(5, statuses::add);
        final List<String> channel = Arrays.asList("livechat", "channel");
        // An entry marked unverified gives PENDING; the same entry with a chatId and no unverified
        // flag gives DELIVERED, which is the order ChatServer pushes them in.
        dataNode.update(channel, JsonParser.parseString("{\"log\":{\"a\":{\"messageId\":5,\"unverified\":true}}}"));
        dataNode.update(channel, JsonParser.parseString("{\"log\":{\"a\":{\"messageId\":5,\"chatId\":\"chat-1\"}}}"));
        assertEquals(Arrays.asList(DeliveryStatus.PENDING, DeliveryStatus.DELIVERED), statuses);
    }

    @Test
    public void unreachableConnectionCancelsEveryQueuedRequest() {
        final ConnectionStateMachine connectionStateMachine = new ConnectionStateMachine();
        final RequestSender requestSender = new RequestSender(new DataNode(), null, null, connectionStateMachine);
        final List<String> events = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final int id = i;
            requestSender.enqueue(new Request() {
                @Override
                public void execute() {
                    events.add("execute " + id);
                }

                @Override
                public void cancel() {
                    events.add("cancel " + id);
                }
            });
        }
        connectionStateMachine.setData(ConnectionStatus.UNREACHABLE);
        // The expected events show the first request running at enqueue and the other two waiting
        // behind it, until UNREACHABLE cancels them in queue order.
        assertEquals(Arrays.asList("execute 0", "cancel 1", "cancel 2"), events);
    }

    // The first outcome of one file request under the given settings: its status, or "uploaded".
    private static Object sendFile(File file, String settings) {
        final DataNode dataNode = new DataNode();
        dataNode.update(Arrays.asList("livechat", "settings"), JsonParser.parseString(settings));
        final List<Object> outcomes = new ArrayList<>();
        // The override records "uploaded" instead of transferring anything.
        final FileUploader fileUploader = new FileUploader(null) {
            @Override
            void send(String id, File file, FileUploadListener fileUploadListener, CompletionCallback<DeliveryStatus> completion) {
                outcomes.add("uploaded");
            }
        };
        // Both the uploader override and outcomes::add write to one list, so get(0) is the first
        // outcome, whether a refusal status or "uploaded".
        new SendFileRequest(1L, file, null, outcomes::add, status -> { }, fileUploader, dataNode, new DeliveryStatusMonitor()).execute();
        return outcomes.get(0);
    }
}
