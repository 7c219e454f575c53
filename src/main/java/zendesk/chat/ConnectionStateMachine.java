/*
 * The observable connection status. DataStore creates it once and shares it through
 * getConnectionStateMachine.
 */
package zendesk.chat;

/**
 * The connection status, DISCONNECTED until the connection says otherwise.
 */
class ConnectionStateMachine extends ObservableData<ConnectionStatus> {

    ConnectionStateMachine() {
        super(ConnectionStatus.DISCONNECTED);
    }
}
