/*
 * Lets PathValueSender build a write only at the moment it runs.
 */
package zendesk.chat;

/**
 * Gives the write when it is sent, not when it is queued.
 */
interface PathValueProvider {

    PathValue provide();
}
