/*
 * Runs one chat against a local ChatServer: it creates a session for the server's URL, sends
 * visitor info, a department, a message and a small text file, then rates and ends the chat. Each
 * call gets a callback from print that writes one line and counts down a latch. The main thread
 * waits on the first latch before starting the second group of calls, so the rating and the end
 * request are only sent once the first four callbacks have answered or ten seconds have passed. At
 * the end it prints the connection status and the values the server holds, then stops the server
 * and exits.
 */
package example;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.ChatServer;
import zendesk.chat.ChatLog;
import zendesk.chat.ChatRating;
import zendesk.chat.ChatSession;
import zendesk.chat.ChatSessionFactory;
import zendesk.chat.VisitorInfo;

/**
 * Chats with the chat server stand-in: sends the message given in the arguments and a small file,
 * rates and ends the chat, and prints each result and what the server stored.
 */
public final class ChatExample {

    public static void main(String[] args) throws Exception {
        // The server starts with an account of two departments, one of them "Support", and
        // settings that allow txt and png files of up to 1048576 bytes (1024 × 1024).
        final ChatServer server = new ChatServer("{\"account\":{\"departments\":[{\"id\":1,\"name\":\"Sales\"},{\"id\":2,\"name\":\"Support\"}]},"
                + "\"settings\":{\"fileSendingEnabled\":true,\"allowedFileTypes\":[\"txt\",\"png\"],\"maxFileSize\":1048576}}");
        server.start();
        final ChatSession session = ChatSessionFactory.create(server.url());
        session.connect();

        // The .txt suffix and the short content keep the upload within the allowed types and size
        // limit given to the server above.
        final File file = File.createTempFile("example", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "A small text file.".getBytes(StandardCharsets.UTF_8));

        // The count of 4 matches the four calls below, and each callback counts down once whether
        // it succeeds or fails. The boolean that await returns is ignored, so after a timeout the
        // program simply goes on.
        final CountDownLatch sent = new CountDownLatch(4);
        session.setVisitorInfo(new VisitorInfo("Ada", "ada@example.com", null), print("setVisitorInfo", sent));
        session.setDepartment("Support", print("setDepartment", sent));
        // All arguments are joined with single spaces, so the arguments hi and there send "hi
        // there". With no arguments it sends "Hello!".
        session.sendMessage(args.length > 0 ? String.join(" ", args) : "Hello!", print("sendMessage", sent));
        // No upload listener is given, so no progress is reported.
        session.sendFile(file, print("sendFile", sent), null);
        sent.await(10, TimeUnit.SECONDS);

        final CountDownLatch ended = new CountDownLatch(2);
        session.sendChatRating(ChatRating.GOOD, print("sendChatRating", ended));
        session.endChat(print("endChat", ended));
        ended.await(10, TimeUnit.SECONDS);

        System.out.println("connection: " + session.getConnectionStatus());
        // These keys match the paths under livechat that DnUpdateModels and FileUploader write:
        // profile, channel/message, the name field of channel/file, and channel/rating.
        System.out.println("server profile: " + server.value("profile"));
        System.out.println("server message: " + server.value("channel", "message"));
        System.out.println("server file: " + server.value("channel", "file", "name"));
        System.out.println("server rating: " + server.value("channel", "rating"));
        server.shutdown();
        // The HTTP client's idle threads would keep the program alive for a minute.
        System.exit(0);
    }

    /**
     * Being generic, this one helper can serve the Void, Message and AttachmentMessage callbacks.
     * Every path through the returned callback counts the latch down exactly once.
     */
    private static <T> ZendeskCallback<T> print(final String call, final CountDownLatch done) {
        return new ZendeskCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (result instanceof ChatLog.Message) {
                    final ChatLog.Message message = (ChatLog.Message) result;
                    // This prints, for example, sendMessage: "Hello!" followed by the log's
                    // delivery status.
                    System.out.println(call + ": \"" + message.getMessage() + "\" " + message.getDeliveryStatus());
                } else if (result instanceof ChatLog.AttachmentMessage) {
                    final ChatLog.AttachmentMessage attachment = (ChatLog.AttachmentMessage) result;
                    System.out.println(call + ": " + attachment.getAttachment().getFile().getName() + " " + attachment.getDeliveryStatus());
                } else {
                    // Void callbacks can only receive null, so they always end up here.
                    System.out.println(call + ": success");
                }
                done.countDown();
            }

            @Override
            public void onError(ErrorResponse error) {
                System.out.println(call + ": error " + error.getReason());
                done.countDown();
            }
        };
    }
}
