/*
 * A queued operation that is either executed or, instead, cancelled.
 */
package zendesk.chat;

/**
 * One request that RequestSender runs, or cancels.
 */
interface Request {

    void execute();

    void cancel();
}
