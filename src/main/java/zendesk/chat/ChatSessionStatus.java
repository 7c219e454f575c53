/*
 * The chat status kept in ChatState. ENDING is the only value, and a null status means none has
 * been set.
 */
package zendesk.chat;

public enum ChatSessionStatus {
    ENDING
}
