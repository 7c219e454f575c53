/*
 * Turns the DataNode's paths into typed observable values: the account, the chat settings and the
 * chat phase. It also owns the connection status, the chat state store and the visitor info for
 * the rest of the session to share. Observer callbacks run on whichever thread called
 * DataNode.update.
 */
package zendesk.chat;

import androidx.annotation.NonNull;

import com.zendesk.util.StringUtils;

import java.util.Arrays;

/**
 * The session's observable state, fed by the server's data.
 */
class DataStore {

    /**
     * Created here and handed out through the getter, so the factory can give this same instance
     * to the connection and the senders.
     */
    private final ConnectionStateMachine connectionStateMachine = new ConnectionStateMachine();
    private final ChatStateStore chatStateStore = new ChatStateStore();
    /**
     * Starts at INIT and changes only when the livechat observer below fires.
     */
    private final ObservableData<ChatPhase> observableChatPhase = new ObservableData<>(ChatPhase.INIT);
    /**
     * This has no initial value, so getData returns null until something sets it. DnConverterUtils
     * treats that as having no display name.
     */
    private final ObservableData<VisitorInfo> observableVisitorInfo = new ObservableData<>();
    private final ObservableData<Account> observableAccount = new ObservableData<>();
    private final ObservableData<ChatSettings> observableChatSettings = new ObservableData<>();

    /**
     * The account and the settings are observed first, so that they are set before the phase
     * leaves INIT and the queued requests read them.
     */
    DataStore(@NonNull DataNode dataNode) {
        // Fires on writes at livechat, at livechat/account or beneath it, but not on writes to
        // livechat/channel. Account has no equals override, so every firing notifies the account's
        // observers again.
        dataNode.observe(Arrays.asList("livechat", "account"), Account.class, new Observer<Account>() {
            @Override
            public void update(Account account) {
                observableAccount.setData(account);
            }
        });
        dataNode.observe(Arrays.asList("livechat", "settings"), DnModels.Settings.class, new Observer<DnModels.Settings>() {
            @Override
            public void update(DnModels.Settings settings) {
                // A missing settings node decodes to null and becomes null settings.
                observableChatSettings.setData(DnConverterUtils.chatSettings(settings));
            }
        });
        // Observes the whole livechat node, so every write beneath it, messages included,
        // recomputes the phase. setData drops repeats, since an enum value always equals itself.
        dataNode.observe(DnModels.PATH_LIVE_CHAT, DnModels.LiveChat.class, new Observer<DnModels.LiveChat>() {
            @Override
            public void update(DnModels.LiveChat liveChat) {
                // A missing livechat, a missing channel, or a missing or empty chatId all give
                // IDLE.
                final boolean active = liveChat != null && liveChat.getChannel() != null
                        && StringUtils.hasLength(liveChat.getChannel().chatId);
                observableChatPhase.setData(active ? ChatPhase.ACTIVE : ChatPhase.IDLE);
            }
        });
    }

    ConnectionStateMachine getConnectionStateMachine() {
        return connectionStateMachine;
    }

    ChatStateStore getChatStateStore() {
        return chatStateStore;
    }

    ObservableData<ChatPhase> getObservableChatPhase() {
        return observableChatPhase;
    }

    ObservableData<VisitorInfo> getObservableVisitorInfo() {
        return observableVisitorInfo;
    }

    ObservableData<Account> getObservableAccount() {
        return observableAccount;
    }

    ObservableData<ChatSettings> getObservableChatSettings() {
        return observableChatSettings;
    }
}
