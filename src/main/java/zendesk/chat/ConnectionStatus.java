/*
 * The connection states held by ConnectionStateMachine, starting at DISCONNECTED.
 */
package zendesk.chat;

public enum ConnectionStatus {
    DISCONNECTED, CONNECTED, FAILED, UNREACHABLE
}
