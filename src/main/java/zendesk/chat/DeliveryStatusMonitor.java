package zendesk.chat;

import androidx.annotation.NonNull;

import com.zendesk.util.ObjectUtils;
import com.zendesk.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper class for monitoring the delivery status of the chat log.
 */
class DeliveryStatusMonitor implements Observer<Map<String, DnModels.ChatLog>> {

    /**
     * Feeds the monitor with the channel log of every live chat update. Updates without a channel
     * or a log are ignored.
     */
    @NonNull
    static DeliveryStatusMonitor install(@NonNull DataNode dataNode) {
        final DeliveryStatusMonitor deliveryStatusMonitor = new DeliveryStatusMonitor();
        dataNode.observe(DnModels.PATH_LIVE_CHAT, DnModels.LiveChat.class, new Observer<DnModels.LiveChat>() {
            @Override
            public void update(DnModels.LiveChat data) {
                if (data == null || data.getChannel() == null || data.getChannel().getLog() == null) {
                    return;
                }
                deliveryStatusMonitor.update(data.getChannel().getLog());
            }
        });
        return deliveryStatusMonitor;
    }

    interface Listener {
        void onDeliveryStatusChanged(@NonNull DeliveryStatus deliveryStatus);
    }


    /**
     * Keys are timestamp ids as decimal strings, matching what logId produces.
     */
    private final Map<String, Listener> listenerByTimestampId = new ConcurrentHashMap<>();

    @Override
    public void update(@NonNull Map<String, DnModels.ChatLog> data) {
        for (Map.Entry<String, DnModels.ChatLog> logEntry : data.entrySet()) {
            final String logId = logId(logEntry);
            // The listener stays registered; it unregisters itself on a final status.
            final Listener listener = listenerByTimestampId.get(logId);
            if (listener != null) {
                listener.onDeliveryStatusChanged(deliveryStatus(logEntry.getValue()));
            }
        }
    }

    void registerListener(long timestampId, @NonNull Listener listener) {
        listenerByTimestampId.put(String.valueOf(timestampId), listener);
    }

    void unregisterListener(long timestampId) {
        listenerByTimestampId.remove(String.valueOf(timestampId));
    }

    /**
     * Locates the right log id for the listener: the DnModels.ChatLog#messageId if present,
     * the entry key otherwise.
     *
     * @param logEntry the {chatLogId, chatLog} entry
     * @return the right log id for the listener
     */
    @NonNull
    private static String logId(@NonNull Map.Entry<String, DnModels.ChatLog> logEntry) {
        final DnModels.ChatLog chatLog = logEntry.getValue();
        // messageId takes priority over the entry key. For example, a log keyed "abc" with
        // messageId 42 reaches the listener registered for 42.
        return chatLog.messageId != null
                ? String.valueOf(chatLog.messageId)
                : logEntry.getKey();
    }

    @NonNull
    private static DeliveryStatus deliveryStatus(@NonNull DnModels.ChatLog chatLog) {
        // A chat log with a chatId is delivered.
        if (StringUtils.hasLength(chatLog.chatId)) {
            return DeliveryStatus.DELIVERED;
        } else if (ObjectUtils.equals(chatLog.failed, true)) {
            return DeliveryStatus.FAILED_UNKNOWN_REASON;
        } else if (ObjectUtils.equals(chatLog.unverified, false)) {
            return DeliveryStatus.DELIVERED;
        }
        return DeliveryStatus.PENDING;
    }

}
