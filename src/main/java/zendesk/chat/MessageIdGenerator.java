/*
 * Hands out strictly increasing ids based on the clock. Because it also observes the chat state,
 * the ids it gives skip past timestamps already in the logs.
 */
package zendesk.chat;

/**
 * Gives each message a timestamp id larger than every id given or seen in the chat state.
 */
class MessageIdGenerator implements Observer<ChatState> {

    private long lastId;

    synchronized long newId() {
        // If lastId is 1000 and the clock reads 1000, the result is 1001. If the clock reads 2000,
        // the result is 2000. So ids keep rising even when the clock stalls or steps back.
        lastId = Math.max(System.currentTimeMillis(), lastId + 1);
        return lastId;
    }

    @Override
    public synchronized void update(ChatState chatState) {
        for (ChatLog chatLog : chatState.getChatLogs()) {
            // Only raises lastId and never lowers it, so removing logs does not make old ids
            // available again.
            lastId = Math.max(lastId, chatLog.getTimestamp());
        }
    }
}
