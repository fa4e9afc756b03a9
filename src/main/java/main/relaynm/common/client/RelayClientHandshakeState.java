/*
 * Decides, with one tick() call per tick, whether the client should send a hello or a heartbeat.
 * After onJoin it retries hellos until onAcknowledge, then sends a heartbeat every 100 ticks.
 * Nothing is sent until onJoin, and reset returns to that idle state.
 */
package main.relaynm.common.client;

/**
 * Small client-side handshake retry state machine.
 */
public final class RelayClientHandshakeState {
    /**
     * Ticks after join at which a hello is sent: ticks 1, 5 and 20, three attempts in all, then
     * nothing more until acknowledged.
     */
    private static final int[] RETRY_TICKS = {1, 5, 20};
    private static final int HEARTBEAT_INTERVAL_TICKS = 100;

    private boolean joined;
    private boolean acknowledged;
    private int ticksSinceJoin;
    private int nextRetryIndex;
    private int ticksSinceLastHeartbeat;

    public void reset() {
        joined = false;
        acknowledged = false;
        ticksSinceJoin = 0;
        nextRetryIndex = 0;
        ticksSinceLastHeartbeat = 0;
    }

    public void onJoin() {
        joined = true;
        acknowledged = false;
        ticksSinceJoin = 0;
        nextRetryIndex = 0;
        ticksSinceLastHeartbeat = 0;
    }

    public void onAcknowledge() {
        acknowledged = true;
        // Moving the index past the end of the table stops any further hello.
        nextRetryIndex = RETRY_TICKS.length;
        ticksSinceLastHeartbeat = 0;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public TickAction tick() {
        if (!joined) {
            return TickAction.NONE;
        }

        ticksSinceJoin++;

        if (!acknowledged && nextRetryIndex < RETRY_TICKS.length && ticksSinceJoin >= RETRY_TICKS[nextRetryIndex]) {
            nextRetryIndex++;
            return TickAction.SEND_HELLO;
        }

        // The count starts from the acknowledgement, so the first heartbeat comes on the 100th
        // tick after it.
        if (acknowledged) {
            ticksSinceLastHeartbeat++;
            if (ticksSinceLastHeartbeat >= HEARTBEAT_INTERVAL_TICKS) {
                ticksSinceLastHeartbeat = 0;
                return TickAction.SEND_HEARTBEAT;
            }
        }

        return TickAction.NONE;
    }

    public enum TickAction {
        NONE,
        SEND_HELLO,
        SEND_HEARTBEAT
    }
}
