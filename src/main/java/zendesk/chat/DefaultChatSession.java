/*
 * Implements the visitor-side chat session: each request is wrapped in a Runnable, put on a shared
 * queue and run only while the observed chat phase is not INIT, and every chat phase change
 * triggers another drain. Most requests become path-value updates handed to the PathValueSender,
 * whose outcome is logged and forwarded to the caller's optional callback through errorCallback.
 * Messages and files instead take an id from the MessageIdGenerator, are stored at once as pending
 * local chat logs, and are sent by the RequestSender, whose completion stores the log again with
 * its final delivery status. Connection state, chat state, settings, account and visitor info are
 * read or observed through the DataStore.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Queue;

class DefaultChatSession implements ChatSession, Observer<ChatPhase> {

    private static final String LOG_TAG = "ChatSession";

    private final DataStore dataStore;
    private final Connection connection;
    private final PathValueSender pathValueSender;
    /**
     * Requests wait here while the chat phase is INIT; both enqueue and phase updates drain it
     * through processQueue.
     */
    private final Queue<Runnable> requestQueue;
    private final RequestSender requestSender;
    /**
     * Supplies the ids used as the local chat log key and as the id passed to the RequestSender;
     * the constructor also subscribes it to the chat state store.
     */
    private final MessageIdGenerator messageIdGenerator;

    /**
     * Starts as NONE and is replaced by every setDepartment call, even one whose queued request is
     * later rejected; sendMessage passes along whatever value is current when its request runs.
     */
    private DepartmentSelection departmentSelection;

    DefaultChatSession(@NonNull DataStore dataStore, @NonNull Connection connection, @NonNull Queue<Runnable> requestQueue,
                       @NonNull PathValueSender pathValueSender, @NonNull RequestSender requestSender, @NonNull MessageIdGenerator messageIdGenerator) {
        this.dataStore = dataStore;
        this.connection = connection;
        this.requestQueue = requestQueue;
        this.pathValueSender = pathValueSender;
        this.requestSender = requestSender;
        this.messageIdGenerator = messageIdGenerator;
        this.departmentSelection = DepartmentSelection.NONE;

        // The sender follows connection changes and the id generator follows chat state; this
        // session follows the chat phase so that update can drain requests queued during INIT.
        dataStore.getConnectionStateMachine()
                .addObserver(pathValueSender);
        dataStore.getChatStateStore()
                .addObserver(messageIdGenerator);
        dataStore.getObservableChatPhase()
                .addObserver(this);
    }

    @Override
    public void connect() {
        connection.open();
    }

    @Override
    public void disconnect() {
        connection.close();
    }

    @Override
    public void endChat(@Nullable final ZendeskCallback<Void> callback) {
        // ENDING is written straight away, before the end request is queued, so chat state
        // observers see it even while requests still wait for the phase to leave INIT.
        dataStore.getChatStateStore()
                .updateChatStatus(ChatSessionStatus.ENDING);

        // The session is disconnected whether ending the chat succeeds or fails.
        enqueue(new Runnable() {
            @Override
            public void run() {
                // Because the callback is wrapped by errorCallback, a failure is first logged as
                // "Failed to end chat." and then the inner onError disconnects and reports it.
                pathValueSender.enqueue(DnUpdateModels.createEndChatFlag(),
                        errorCallback(new ZendeskCallback<Void>() {
                            @Override
                            public void onSuccess(Void ignore) {
                                disconnect();
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }

                            @Override
                            public void onError(ErrorResponse errorResponse) {
                                disconnect();
                                if (callback != null) {
                                    callback.onError(errorResponse);
                                }
                            }
                        }, "Failed to end chat.")
                );
            }
        });
    }

    @Override
    public void sendChatRating(@NonNull final ChatRating chatRating, @Nullable final ZendeskCallback<Void> callback) {
        // As with the other updates below, the callback fires when the PathValueSender reports the
        // outcome, not when the request is queued; with a null callback a failure only reaches the
        // log.
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.chatRating(chatRating),
                        errorCallback(callback, "Failed to rate the chat.")
                );
            }
        });
    }

    @Override
    public void sendChatComment(@NonNull final String chatComment, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.chatComment(chatComment),
                        errorCallback(callback, "Failed to comment the chat.")
                );
            }
        });
    }

    @Override
    public void sendEmailTranscript(@NonNull final String transcriptEmail, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.chatTranscript(transcriptEmail),
                        errorCallback(callback, "Failed to update transcript email")
                );
            }
        });
    }

    @Override
    public void setDepartment(@Nullable final String departmentName, @Nullable final ZendeskCallback<Void> callback) {
        // The selection is stored before the request is queued. sendMessage reads this field when
        // its own queued request runs, so it uses whichever selection is current at that moment;
        // this request keeps its own.
        final DepartmentSelection selection = DepartmentSelection.byDepartmentName(departmentName, dataStore);
        departmentSelection = selection;

        enqueue(new Runnable() {
            @Override
            public void run() {
                // The phase is read when the request runs, not when setDepartment was called, so a
                // chat that became ACTIVE while this waited in the queue rejects the change with
                // an "active chat" error and nothing is sent.
                final ChatPhase chatPhase = dataStore.getObservableChatPhase().getData();
                if (chatPhase == ChatPhase.ACTIVE) {
                    ErrorResponse response = new ErrorResponseAdapter("active chat");
                    Logger.e(LOG_TAG, "Unable to set a department. | reason: %s", response.getReason());
                    if (callback != null) {
                        callback.onError(response);
                    }
                    return;
                }

                // A name that StringUtils.isEmpty accepts clears the preference by sending a null
                // department id instead of looking one up.
                if (StringUtils.isEmpty(departmentName)) {
                    pathValueSender.enqueue(DnUpdateModels.createDepartmentPref(null),
                            errorCallback(callback, "Failed to clear a department.")
                    );
                    return;
                }

                // The name is resolved against the account data at this moment; with departments
                // "Sales" (id 7) and "Support" (id 9), the name "Support" sends 9, while "support"
                // matches nothing because the comparison is exact, and ends in the "unknown
                // department" error.
                Long departmentId = selection.getSelectedDepartmentId();
                if (departmentId != null) {
                    pathValueSender.enqueue(DnUpdateModels.createDepartmentPref(departmentId),
                            errorCallback(callback, "Failed to set a department.")
                    );
                } else {
                    ErrorResponse response = new ErrorResponseAdapter("unknown department");
                    Logger.e(LOG_TAG, "Failed to set a department. | reason: %s", response.getReason());
                    if (callback != null) {
                        callback.onError(response);
                    }
                }
            }
        });
    }

    @Override
    public void setDepartment(final long departmentId, @Nullable final ZendeskCallback<Void> callback) {
        // Unlike the name variant, the id is not checked against the account's departments; any
        // value is sent as long as the chat is not ACTIVE when the request runs.
        departmentSelection = DepartmentSelection.byDepartmentId(departmentId);

        enqueue(new Runnable() {
            @Override
            public void run() {
                final ChatPhase chatPhase = dataStore.getObservableChatPhase().getData();
                if (chatPhase == ChatPhase.ACTIVE) {
                    ErrorResponse response = new ErrorResponseAdapter("active chat");
                    Logger.e(LOG_TAG, "Unable to set a department. | reason: %s", response.getReason());
                    if (callback != null) {
                        callback.onError(response);
                    }
                    return;
                }

                pathValueSender.enqueue(DnUpdateModels.createDepartmentPref(departmentId),
                        errorCallback(callback, "Failed to set a department.")
                );
            }
        });
    }

    @Override
    public void setVisitorInfo(@NonNull final VisitorInfo visitorInfo, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.createVisitorInfoUpdate(visitorInfo),
                        errorCallback(callback, "Failed to set visitor info.")
                );
                // The local visitor info is set as soon as the request is handed to the sender,
                // without waiting for its outcome, so observers see the new value even if the
                // update later fails.
                dataStore.getObservableVisitorInfo().setData(visitorInfo);
            }
        });
    }

    @Override
    @Deprecated
    public void requestChat() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // No caller callback exists here, so a failure is visible only in the log.
                pathValueSender.enqueue(DnUpdateModels.createRequestChat(),
                        errorCallback(null, "Failed to request chat.")
                );
            }
        });
    }

    @Override
    public void sendTyping(final boolean isTyping) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // Typing updates also carry no caller callback; errors surface only in the log.
                pathValueSender.enqueue(DnUpdateModels.createVisitorTypingStatus(isTyping),
                        errorCallback(null, "Failed to send visitor typing.")
                );
            }
        });
    }

    @Override
    public void sendOfflineForm(final OfflineForm offlineForm, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // The message is checked when the request runs; an empty one fails with "Empty
                // message" and no form is sent.
                if (StringUtils.isEmpty(offlineForm.getMessage())) {
                    ErrorResponse errorResponse = new ErrorResponseAdapter("Empty message");
                    Logger.e(LOG_TAG, "Failed to send an offline form | reason: %s", errorResponse.getReason());
                    if (callback != null) {
                        callback.onError(errorResponse);
                    }
                    return;
                }

                pathValueSender.enqueue(DnUpdateModels.offlineForm(offlineForm),
                        errorCallback(callback, "Failed to send an offline form")
                );
            }
        });
    }

    @Override
    public void sendPushToken(@Nullable final String pushToken, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // The nullable token is passed unchanged to the update model.
                pathValueSender.enqueue(DnUpdateModels.createPushTokenUpdate(pushToken),
                        errorCallback(callback, "Failed to send push token.")
                );
            }
        });
    }

    @Override
    public void sendVisitorPath(@NonNull final VisitorPath visitorPath, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.createVisitorPathUpdate(visitorPath),
                        errorCallback(callback, "Failed to send visitor path.")
                );
            }
        });
    }

    @Override
    public void addVisitorTags(@NonNull final List<String> tags, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.createVisitorTags(tags),
                        errorCallback(callback, "Failed to add visitor tags.")
                );
            }
        });
    }

    @Override
    public void removeVisitorTags(@NonNull final List<String> tags, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.removeVisitorTags(tags),
                        errorCallback(callback, "Failed to remove visitor tags.")
                );
            }
        });
    }

    @Override
    public void setVisitorNote(@NonNull final String note, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.setNotes(note),
                        errorCallback(callback, "Failed to set visitor note.")
                );
            }
        });
    }

    @Override
    public void appendVisitorNote(@NonNull final String note, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.appendNotes(note),
                        errorCallback(callback, "Failed to append visitor note.")
                );
            }
        });
    }

    @Override
    public ChatLog.AttachmentMessage sendFile(@NonNull final File file,
                                              @Nullable final ZendeskCallback<ChatLog.AttachmentMessage> callback,
                                              @Nullable final FileUploadListener fileUploadListener) {
        // The generated id keys the chat log: with an id of 1234, the pending log and the one
        // rebuilt on completion are both built from 1234, and the success lookup searches for the
        // string "1234".
        final long timestamp = messageIdGenerator.newId();
        final ChatLog.AttachmentMessage attachmentMessage = DnConverterUtils.attachmentMessage(timestamp, file, dataStore, DeliveryStatus.PENDING);
        final ChatStateStore chatStateStore = dataStore.getChatStateStore();
        // Runs once the RequestSender reports a status: it stores a rebuilt log carrying that
        // status, then reports either an error converted from a failed status or success with
        // whatever log the store now holds for this id.
        final CompletionCallback<DeliveryStatus> completionCallback = new CompletionCallback<DeliveryStatus>() {
            @Override
            public void onCompleted(final DeliveryStatus deliveryStatus) {
                chatStateStore.insertLocalAttachmentMessageLog(DnConverterUtils.attachmentMessage(timestamp, file, dataStore, deliveryStatus));
                if (callback != null) {
                    // Any status for which hasFailed is false is reported as success.
                    if (DeliveryStatus.hasFailed(deliveryStatus)) {
                        Logger.w(LOG_TAG, "Failed to send file. | reason: %s, id=%s", deliveryStatus, attachmentMessage.getId());
                        callback.onError(DeliveryStatus.toErrorResponse(deliveryStatus));
                    } else {
                        callback.onSuccess((ChatLog.AttachmentMessage) chatStateStore.findChatLog(String.valueOf(timestamp)));
                    }
                }
            }
        };

        // Inserted before enqueue because enqueue can run the request immediately; if a completion
        // stored its final status during that call, a pending insert made afterwards would be
        // written after it.
        chatStateStore.insertLocalAttachmentMessageLog(attachmentMessage);
        enqueue(new Runnable() {
            @Override
            public void run() {
                requestSender.sendFile(timestamp, file, fileUploadListener, completionCallback);
            }
        });

        // The caller gets the pending log right away, even when the upload has not started because
        // the chat phase is still INIT.
        return attachmentMessage;
    }

    @Override
    public ChatLog.Message sendMessage(@NonNull final String message, @Nullable final ZendeskCallback<ChatLog.Message> callback) {
        // Follows the same id, pending-log and completion flow as sendFile, with text in place of
        // a file.
        final long timestamp = messageIdGenerator.newId();
        final ChatLog.Message chatMessage = DnConverterUtils.message(timestamp, message, dataStore, DeliveryStatus.PENDING);
        final ChatStateStore chatStateStore = dataStore.getChatStateStore();
        final CompletionCallback<DeliveryStatus> completionCallback = new CompletionCallback<DeliveryStatus>() {
            @Override
            public void onCompleted(final DeliveryStatus deliveryStatus) {
                chatStateStore.insertLocalMessageLog(DnConverterUtils.message(timestamp, message, dataStore, deliveryStatus));
                if (callback != null) {
                    if (DeliveryStatus.hasFailed(deliveryStatus)) {
                        Logger.w(LOG_TAG, "Failed to send message. | reason: %s, id=%s", deliveryStatus, chatMessage.getId());
                        callback.onError(DeliveryStatus.toErrorResponse(deliveryStatus));
                    } else {
                        callback.onSuccess((ChatLog.Message) chatStateStore.findChatLog(String.valueOf(timestamp)));
                    }
                }
            }
        };

        chatStateStore.insertLocalMessageLog(chatMessage);
        enqueue(new Runnable() {
            @Override
            public void run() {
                requestSender.sendMessage(timestamp, message, completionCallback, departmentSelection);
            }
        });

        return chatMessage;
    }

    @Override
    public boolean deleteFailedChatLog(@NonNull final String failedChatLogId) {
        // Message logs are searched first, then attachment logs; nothing here checks that the log
        // actually has a failed status.
        final ChatStateStore chatStateStore = dataStore.getChatStateStore();

        // deleteLocalMessageLog returns the deleted message log if any.
        if (chatStateStore.deleteLocalMessageLog(failedChatLogId) != null) {
            return true;
        }

        // deleteLocalAttachmentMessageLog returns the deleted attachment log if any.
        if (chatStateStore.deleteLocalAttachmentMessageLog(failedChatLogId) != null) {
            return true;
        }

        Logger.w(LOG_TAG, "Unable to delete the failed message. Invalid chat log id=%s", failedChatLogId);
        return false;
    }

    @Override
    public ChatLog.Message resendFailedMessage(@NonNull final String failedChatLogId,
                                               @Nullable final ZendeskCallback<ChatLog.Message> callback) {
        // The old entry is removed first and the text is sent again as a new message, so the
        // resent log gets a fresh id from the generator rather than failedChatLogId; only message
        // logs are searched, and an id not found there returns null and sends nothing.
        final ChatLog.Message failedChatLog = dataStore.getChatStateStore().deleteLocalMessageLog(failedChatLogId);
        if (failedChatLog == null) {
            Logger.w(LOG_TAG, "Unable to resend the failed message. Invalid chat log id=%s", failedChatLogId);
            return null;
        }

        return sendMessage(failedChatLog.getMessage(), callback);
    }

    @Override
    public ChatLog.AttachmentMessage resendFailedFile(@NonNull final String failedChatLogId,
                                                      @Nullable final ZendeskCallback<ChatLog.AttachmentMessage> callback,
                                                      @Nullable final FileUploadListener fileUploadListener) {
        // Mirrors resendFailedMessage for attachments: the old entry is removed and the same file
        // is sent again under a new id.
        final ChatLog.AttachmentMessage failedChatLog = dataStore.getChatStateStore().deleteLocalAttachmentMessageLog(failedChatLogId);
        if (failedChatLog == null) {
            Logger.w(LOG_TAG, "Unable to resend the failed file. Invalid chat log id=%s", failedChatLogId);
            return null;
        }

        return sendFile(failedChatLog.getAttachment().getFile(), callback, fileUploadListener);
    }

    @Override
    @NonNull
    public ConnectionStatus getConnectionStatus() {
        return dataStore.getConnectionStateMachine().getData();
    }

    @Override
    public void observeConnectionStatus(@NonNull ObservationScope scope, @NonNull Observer<ConnectionStatus> observer) {
        dataStore.getConnectionStateMachine()
                .observe(scope, observer);
    }

    @Override
    public void observeChatState(@NonNull ObservationScope scope, @NonNull Observer<ChatState> observer) {
        dataStore.getChatStateStore()
                .observe(scope, observer);
    }

    @Override
    public void observeChatSettings(@NonNull ObservationScope scope, @NonNull Observer<ChatSettings> observer) {
        dataStore.getObservableChatSettings()
                .observe(scope, observer);
    }

    @Override
    public void observeAccount(@NonNull ObservationScope scope, @NonNull Observer<Account> observer) {
        dataStore.getObservableAccount()
                .observe(scope, observer);
    }

    @Override
    public void observeVisitorInfo(@NonNull ObservationScope scope, @NonNull Observer<VisitorInfo> observer) {
        dataStore.getObservableVisitorInfo()
                .observe(scope, observer);
    }

    @Override
    public void update(ChatPhase data) {
        // The new phase value is ignored because processQueue reads the phase itself, so every
        // phase change, INIT included, gets a drain attempt.
        processQueue();
    }

    private void processQueue() {
        // Only INIT holds requests back; any other phase, including a null value since null is not
        // INIT, lets the queue drain.
        if (dataStore.getObservableChatPhase().getData() != ChatPhase.INIT) {
            // Emptiness is re-checked on each pass, so requests added while draining also run in
            // this loop; each request is removed before it runs, so one that throws is not run
            // again.
            while (!requestQueue.isEmpty()) {
                requestQueue.remove().run();
            }
        }
    }

    /**
     * Enqueue a new request
     *
     * @param runnable that contains the request
     */
    private void enqueue(Runnable runnable) {
        // Adding and then draining means a request made outside INIT runs synchronously inside
        // this call, together with any requests still waiting in the queue.
        requestQueue.add(runnable);
        processQueue();
    }

    /**
     * Converts {@link ZendeskCallback<Void>} to {@link ZendeskCallback<PathValue>}
     *
     * @param callback the parent callback
     * @param error    the error message to print via the logger
     * @return the converted callback
     */
    private static ZendeskCallback<PathValue> errorCallback(@Nullable final ZendeskCallback<Void> callback, final String error) {
        // The PathValue result is dropped and the caller receives null on success; failures are
        // logged with the given text even when no callback was supplied.
        return new ZendeskCallback<PathValue>() {
            @Override
            public void onSuccess(PathValue pathValue) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Logger.w(LOG_TAG, "%s | reason: %s", error, errorResponse.getReason());
                if (callback != null) {
                    callback.onError(errorResponse);
                }
            }
        };
    }

}
