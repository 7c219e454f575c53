/*
 * Drives a ChatSession from ChatSessionFactory.create against the in-process ChatServer over a
 * real WebSocket. Each test then checks the callbacks, the observed state and the values the
 * server stored under livechat. Every test gets a fresh server and session. Results are read
 * through Result, which waits up to ten seconds for each one, while stored values are polled with
 * await. Many tests make their calls before connect(), which checks that those calls wait for the
 * connection and the server's data, then run in the order given.
 */
package zendesk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.ChatServer;

/**
 * The jobs, each through the session that create() joins, against the chat server stand-in.
 */
public class ChatSessionTest {

    /**
     * Starting tree: departments Sales with id 1 and Support with id 2; file sending on, txt and
     * png allowed, maximum size 1048576 bytes.
     */
    private final ChatServer server = new ChatServer("{\"account\":{\"departments\":[{\"id\":1,\"name\":\"Sales\"},{\"id\":2,\"name\":\"Support\"}]},"
            + "\"settings\":{\"fileSendingEnabled\":true,\"allowedFileTypes\":[\"txt\",\"png\"],\"maxFileSize\":1048576}}");
    private final ObservationScope scope = new ObservationScope();
    private ChatSession session;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws IOException {
        server.start();
        session = ChatSessionFactory.create(server.url());
    }

    @After
    public void tearDown() throws IOException {
        scope.cancel();
        session.disconnect();
        server.shutdown();
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        // A thread-safe list, because the status observer is called from the socket's threads
        // while the test thread reads.
        final List<ConnectionStatus> statuses = new CopyOnWriteArrayList<>();
        session.observeConnectionStatus(scope, statuses::add);
        session.connect();
        await(() -> session.getConnectionStatus() == ConnectionStatus.CONNECTED);
        session.disconnect();
        // There is no await here: disconnect() is expected to leave DISCONNECTED as soon as it
        // returns.
        assertEquals(ConnectionStatus.DISCONNECTED, session.getConnectionStatus());
        // The leading DISCONNECTED shows that the observer receives the current status when it is
        // registered, before connecting.
        assertEquals(Arrays.asList(ConnectionStatus.DISCONNECTED, ConnectionStatus.CONNECTED, ConnectionStatus.DISCONNECTED), statuses);
    }

    @Test
    public void visitorActiveSignalReachesTheServerOnceConnected() throws Exception {
        session.connect();
        // Nothing asks for this write; the session sends profile/active true by itself once
        // connected.
        awaitValue("true", "profile", "active");
    }

    @Test
    public void observesSettingsAndAccountAsTheServerSendsThem() throws Exception {
        final CompletableFuture<ChatSettings> settings = new CompletableFuture<>();
        final CompletableFuture<Account> account = new CompletableFuture<>();
        session.observeChatSettings(scope, settings::complete);
        session.observeAccount(scope, account::complete);
        session.connect();
        // A CompletableFuture keeps only its first value, and ChatServer pushes the whole livechat
        // tree on open, so these are the first settings and account pushed.
        assertEquals(Arrays.asList("txt", "png"), settings.get(10, TimeUnit.SECONDS).getAllowedFileTypes());
        assertEquals(1048576, settings.get().getMaxFileSize());
        // Index 1 is the second department in the server's list, Support.
        assertEquals("Support", account.get(10, TimeUnit.SECONDS).getDepartments().get(1).getName());
    }

    @Test
    public void callsBeforeTheServerDataWaitThenRunInOrder() throws Exception {
        final Result<Void> department = new Result<>();
        // Before connect() the department name cannot be resolved, so this call must wait for the
        // account data.
        session.setDepartment("Support", department);
        session.setVisitorNote("first", null);
        session.appendVisitorNote("second", null);
        session.connect();
        department.success();
        // "Support" resolves to id 2, and notes that are set and then appended become
        // "first\nsecond", because ChatServer's appendNotes joins with a newline.
        awaitValue("2", "profile", "departmentId");
        awaitValue("\"first\\nsecond\"", "profile", "notes");
    }

    @Test
    public void sendsAMessageAndFollowsItsDelivery() throws Exception {
        final List<ChatState> states = new CopyOnWriteArrayList<>();
        session.observeChatState(scope, states::add);
        // Sales is id 1, which shows up as departmentId 1 in the stored message.
        session.setDepartment("Sales", null);
        final Result<ChatLog.Message> delivered = new Result<>();
        final ChatLog.Message pending = session.sendMessage("Hello", delivered);
        // sendMessage returns its log at once as PENDING, before any connection exists.
        assertEquals(DeliveryStatus.PENDING, pending.getDeliveryStatus());
        session.connect();
        final ChatLog.Message message = delivered.success();
        // The delivered message keeps the id of the pending log.
        assertEquals(pending.getId(), message.getId());
        assertEquals(DeliveryStatus.DELIVERED, message.getDeliveryStatus());
        awaitValue("{\"messageId\":" + pending.getId() + ",\"msg\":\"Hello\",\"departmentId\":1}", "channel", "message");
        // ChatServer pushes each log entry twice, first unverified and then with a chatId, and the
        // latest chat state shows the log DELIVERED.
        assertEquals(DeliveryStatus.DELIVERED, states.get(states.size() - 1).getChatLogs().get(0).getDeliveryStatus());
    }

    @Test
    public void sendsAFile() throws Exception {
        // Ten zero bytes with a txt extension, so the file passes the type check and is well under
        // the size limit.
        final File file = textFile(10);
        final List<Long> progress = new CopyOnWriteArrayList<>();
        final Result<ChatLog.AttachmentMessage> delivered = new Result<>();
        session.connect();
        assertEquals(DeliveryStatus.PENDING, session.sendFile(file, delivered, (uploaded, length) -> progress.add(uploaded)).getDeliveryStatus());
        assertEquals(DeliveryStatus.DELIVERED, delivered.success().getDeliveryStatus());
        // A single progress report of 10 bytes: the whole file in one step.
        assertEquals(Collections.singletonList(10L), progress);
        // The server stores the file's bytes Base64-encoded under channel/file/data.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())), server.value("channel", "file", "data").getAsString());
    }

    @Test
    public void deletesAndResendsFailedLogs() throws Exception {
        final List<ChatState> states = new CopyOnWriteArrayList<>();
        session.observeChatState(scope, states::add);
        final Result<ChatLog.Message> first = new Result<>();
        session.sendMessage("first", first);
        session.connect();
        first.success();
        // Shutting the server down drops the socket; the test then waits for UNREACHABLE.
        server.shutdown();
        await(() -> session.getConnectionStatus() == ConnectionStatus.UNREACHABLE);

        final Result<ChatLog.Message> cancelled = new Result<>();
        final ChatLog.Message lost = session.sendMessage("lost", cancelled);
        final ChatLog.Message dropped = session.sendMessage("dropped", null);
        final ChatLog.AttachmentMessage lostFile = session.sendFile(textFile(10), null, null);
        // A message sent while UNREACHABLE fails at once, and its callback gets the reason
        // CANCELLED.
        assertEquals("CANCELLED", cancelled.error().getReason());
        assertTrue(session.deleteFailedChatLog(dropped.getId()));
        // Deleting a failed log works once; the second call finds nothing and returns false.
        assertFalse(session.deleteFailedChatLog(dropped.getId()));

        // start() reuses the port chosen the first time, so the session's URL stays valid.
        server.start();
        session.connect();
        await(() -> session.getConnectionStatus() == ConnectionStatus.CONNECTED);
        final Result<ChatLog.Message> resent = new Result<>();
        final Result<ChatLog.AttachmentMessage> resentFile = new Result<>();
        session.resendFailedMessage(lost.getId(), resent);
        session.resendFailedFile(lostFile.getId(), resentFile, null);
        assertEquals("lost", resent.success().getMessage());
        // The resent message keeps the text but gets a new id.
        assertNotEquals(lost.getId(), resent.success().getId());
        assertEquals(DeliveryStatus.DELIVERED, resentFile.success().getDeliveryStatus());
        final List<ChatLog> chatLogs = states.get(states.size() - 1).getChatLogs();
        // Three logs, all DELIVERED: "first", the resent message and the resent file. "dropped"
        // was deleted, and the failed originals no longer appear, so a resend replaces its failed
        // log.
        assertEquals(3, chatLogs.size());
        for (ChatLog chatLog : chatLogs) {
            assertEquals(DeliveryStatus.DELIVERED, chatLog.getDeliveryStatus());
        }
    }

    @Test
    public void endsTheChat() throws Exception {
        final List<ChatState> states = new CopyOnWriteArrayList<>();
        session.observeChatState(scope, states::add);
        final Result<ChatLog.Message> message = new Result<>();
        session.sendMessage("Hello", message);
        session.connect();
        message.success();
        // On a fresh server ChatServer numbers chats chat-1, chat-2 and so on; stored() returns
        // JSON text, so the quotes remain.
        assertEquals("\"chat-1\"", stored("channel", "chatId"));
        final Result<Void> ended = new Result<>();
        session.endChat(ended);
        // The session reports ENDING before the server has confirmed the end.
        assertEquals(ChatSessionStatus.ENDING, states.get(states.size() - 1).getChatSessionStatus());
        ended.success();
        // ChatServer removes chatId on channel/end, so the read gives "null", and the session has
        // disconnected by the time the callback arrives.
        assertEquals("null", stored("channel", "chatId"));
        assertEquals(ConnectionStatus.DISCONNECTED, session.getConnectionStatus());
    }

    @Test
    public void ratesCommentsAndAsksForTheTranscript() throws Exception {
        final List<Result<Void>> results = new ArrayList<>();
        // All three calls are made before connecting; succeed() then waits for each in turn.
        session.sendChatRating(ChatRating.GOOD, result(results));
        session.sendChatComment("Thanks", result(results));
        session.sendEmailTranscript("ada@example.com", result(results));
        session.connect();
        succeed(results);
        // ChatRating.GOOD is stored under its name, and each string value comes back with its JSON
        // quotes.
        assertEquals("\"GOOD\" \"Thanks\" \"ada@example.com\"",
                stored("channel", "rating") + " " + stored("channel", "comment") + " " + stored("channel", "transcriptEmail"));
    }

    @Test
    public void setsTheDepartmentByNameByIdAndClearsIt() throws Exception {
        session.connect();
        final List<Result<Void>> results = new ArrayList<>();
        session.setDepartment("Support", result(results));
        succeed(results);
        assertEquals("2", stored("profile", "departmentId"));
        session.setDepartment(1, result(results));
        succeed(results);
        assertEquals("1", stored("profile", "departmentId"));
        // An empty name clears the department, and the missing value reads back as "null".
        session.setDepartment("", result(results));
        succeed(results);
        assertEquals("null", stored("profile", "departmentId"));
    }

    @Test
    public void sendsTheVisitorData() throws Exception {
        final CompletableFuture<VisitorInfo> visitorInfo = new CompletableFuture<>();
        session.observeVisitorInfo(scope, visitorInfo::complete);
        final List<Result<Void>> results = new ArrayList<>();
        session.setVisitorInfo(new VisitorInfo("Ada", "ada@example.com", "555"), result(results));
        session.sendPushToken("token", result(results));
        session.sendVisitorPath(VisitorPath.create("Home", "https://example.com/home"), result(results));
        session.addVisitorTags(Arrays.asList("vip", "new"), result(results));
        session.removeVisitorTags(Collections.singletonList("new"), result(results));
        session.setVisitorNote("first", result(results));
        session.appendVisitorNote("second", result(results));
        session.connect();
        succeed(results);
        assertEquals("Ada", visitorInfo.get(10, TimeUnit.SECONDS).getName());
        // The VisitorInfo is stored with its three fields in declaration order.
        assertEquals("{\"name\":\"Ada\",\"email\":\"ada@example.com\",\"phoneNumber\":\"555\"}", stored("profile", "visitorInfo"));
        assertEquals("\"token\"", stored("profile", "pushToken"));
        assertEquals("{\"title\":\"Home\",\"url\":\"https://example.com/home\"}", stored("profile", "path"));
        // Adding ["vip","new"] and then removing ["new"] leaves ["vip"]; ChatServer removes a tag
        // before re-adding it, so a tag is never listed twice.
        assertEquals("[\"vip\"]", stored("profile", "tags"));
        assertEquals("\"first\\nsecond\"", stored("profile", "notes"));
    }

    @Test
    public void sendsTypingAndRequestsAChat() throws Exception {
        session.sendTyping(true);
        session.requestChat();
        session.connect();
        // Neither call takes a callback, so the test polls until each value has landed; a chat
        // request alone opens chat-1.
        awaitValue("true", "channel", "typing");
        awaitValue("\"chat-1\"", "channel", "chatId");
    }

    @Test
    public void sendsAnOfflineForm() throws Exception {
        final List<Result<Void>> results = new ArrayList<>();
        session.sendOfflineForm(new OfflineForm(new VisitorInfo("Ada", null, null), "Call me"), result(results));
        session.connect();
        succeed(results);
        // The null email and phone number are left out, so only the name appears under
        // visitorInfo.
        assertEquals("{\"visitorInfo\":{\"name\":\"Ada\"},\"message\":\"Call me\"}", stored("offlineForm"));
    }

    @Test
    public void refusesWhatCannotBeSent() throws Exception {
        final Result<Void> unknownName = new Result<>();
        final Result<Void> unknownId = new Result<>();
        final Result<Void> emptyForm = new Result<>();
        session.setDepartment("Marketing", unknownName);
        session.setDepartment(99, unknownId);
        session.sendOfflineForm(new OfflineForm(null, ""), emptyForm);
        session.connect();
        // Only the reason is checked for the unknown name; id 99 reaches ChatServer, whose reply
        // carries status 400 and that reason.
        assertEquals("unknown department", unknownName.error().getReason());
        assertEquals(400, unknownId.error().getStatus());
        assertEquals("unknown department", unknownId.error().getReason());
        // A form with no visitor and an empty message is refused with "Empty message".
        assertEquals("Empty message", emptyForm.error().getReason());
        // None of the refused calls stored anything.
        assertEquals("null null", stored("profile", "departmentId") + " " + stored("offlineForm"));

        final Result<ChatLog.Message> message = new Result<>();
        session.sendMessage("Hello", message);
        message.success();
        final Result<Void> activeChat = new Result<>();
        session.setDepartment("Sales", activeChat);
        // Once a message has opened a chat, changing the department is refused with "active chat".
        assertEquals("active chat", activeChat.error().getReason());
    }

    /**
     * String.valueOf turns a missing value into "null" and any JSON value into its JSON text.
     */
    private String stored(String... path) {
        return String.valueOf(server.value(path));
    }

    /**
     * Adds a fresh Result to the list, so that succeed() can later wait on each one in the order
     * created.
     */
    private static Result<Void> result(List<Result<Void>> results) {
        final Result<Void> result = new Result<>();
        results.add(result);
        return result;
    }

    /**
     * Stops at the first error, or when any single result takes longer than ten seconds.
     */
    private static void succeed(List<Result<Void>> results) throws Exception {
        for (Result<Void> result : results) {
            result.success();
        }
    }

    /**
     * newFile() gives a name ending in .tmp, so ".txt" is appended to make txt the last extension;
     * the file stays in the temporary folder and is deleted with it.
     */
    private File textFile(int size) throws IOException {
        final File file = folder.newFile();
        final File textFile = new File(file.getPath() + ".txt");
        Files.write(textFile.toPath(), new byte[size]);
        return textFile;
    }

    private void awaitValue(String expected, String... path) throws Exception {
        try {
            // When the wait times out, the catch reads the value again, so the failure shows the
            // expected and actual text instead of "timed out".
            await(() -> expected.equals(stored(path)));
        } catch (AssertionError e) {
            assertEquals(expected, stored(path));
        }
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, then checks once more, so a
     * condition met during the last sleep still passes.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        if (!condition.call()) {
            fail("timed out");
        }
    }

    /**
     * Takes one result: the value on success, the error response on error.
     */
    static final class Result<T> extends ZendeskCallback<T> {
        /**
         * Completes with the first outcome only; complete() ignores any later callback.
         */
        private final CompletableFuture<Object> result = new CompletableFuture<>();

        @Override
        public void onSuccess(T value) {
            result.complete(value);
        }

        @Override
        public void onError(ErrorResponse error) {
            result.complete(error);
        }

        @SuppressWarnings("unchecked")
        T success() throws Exception {
            final Object value = result.get(10, TimeUnit.SECONDS);
            if (value instanceof ErrorResponse) {
                fail(((ErrorResponse) value).getReason());
            }
            return (T) value;
        }

        /**
         * The cast is unchecked; a Result<Void> that succeeded with null returns null here.
         */
        ErrorResponse error() throws Exception {
            return (ErrorResponse) result.get(10, TimeUnit.SECONDS);
        }
    }
}
