/*
 * Connection updates and setVisitorActive both go through performUpdate, which schedules the
 * repeating task when the given active flag is true and the status is CONNECTED, and otherwise
 * cancels any task it holds. Besides the future, the active field is the only state. Connection
 * callbacks reuse the stored flag, while setVisitorActive passes the new flag before storing it.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sends the visitor active signal every 1 minute.
 * <p>
 * VisitorActiveSignal observes the visitor's active state and the ConnectionStatus; it starts sending
 * the visitor_active message every 1 minute when the visitor is active and the connection is CONNECTED.
 * Otherwise, it cancels sending of the messages.
 */
class VisitorActiveSignal implements Observer<ConnectionStatus> {
    /**
     * A zero delay makes the first signal go out as soon as the task is scheduled; later ones
     * follow every 60000 ms.
     */
    private static final long INITIAL_DELAY = TimeUnit.MINUTES.toMillis(0);
    private static final long INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private final ScheduledExecutorService scheduledExecutorService;
    private final VisitorActiveRunnable activeRunnable;
    private final ConnectionStateMachine connectionStateMachine;
    private boolean active;
    /**
     * Null when no task is scheduled; set and cleared only in performUpdate.
     */
    private ScheduledFuture scheduledFuture;

    static VisitorActiveSignal create(@NonNull Connection connection,
                                      @NonNull ConnectionStateMachine connectionStateMachine,
                                      @NonNull ScheduledExecutorService scheduledExecutorService) {
        VisitorActiveRunnable activeRunnable = new VisitorActiveRunnable(connection);
        return new VisitorActiveSignal(connectionStateMachine, scheduledExecutorService, activeRunnable);
    }

    @VisibleForTesting
    VisitorActiveSignal(@NonNull ConnectionStateMachine connectionStateMachine,
                        @NonNull ScheduledExecutorService scheduledExecutorService,
                        @NonNull VisitorActiveRunnable activeRunnable) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.activeRunnable = activeRunnable;
        this.connectionStateMachine = connectionStateMachine;
        ObservationToken.create(connectionStateMachine, this, true);
    }

    @Override
    public void update(ConnectionStatus status) {
        performUpdate(active, status);
    }

    /**
     * Sets whether the visitor active signal should be sent.
     *
     * @param active whether the visitor is active
     */
    void setVisitorActive(boolean active) {
        // Repeating the current value changes nothing, so no extra task is scheduled or cancelled.
        if (this.active == active) {
            return;
        }

        // The new flag is passed explicitly because the field still holds the old one; switching
        // to true while CONNECTED schedules the task, and switching to false cancels it whatever
        // the status.
        performUpdate(active, connectionStateMachine.getData());
        this.active = active;
    }

    private void performUpdate(boolean active, ConnectionStatus connectionStatus) {
        if (active && connectionStatus == ConnectionStatus.CONNECTED) {
            scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(activeRunnable,
                    INITIAL_DELAY, INTERVAL, TimeUnit.MILLISECONDS);
        } else if (scheduledFuture != null) {
            // cancel(true) may interrupt a signal that is being sent at that moment.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }

    private static class VisitorActiveRunnable extends TimerTask {
        private final Connection connection;

        private VisitorActiveRunnable(@NonNull Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            // No completion callback is given, so the result of each send is not observed here.
            connection.send(DnUpdateModels.createVisitorActive(), null);
        }
    }
}
