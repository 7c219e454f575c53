/*
 * INIT lasts until the livechat data first arrives. After that the phase is ACTIVE when the
 * channel has a chat id and IDLE otherwise.
 */
package zendesk.chat;

public enum ChatPhase {
    INIT, IDLE, ACTIVE
}
