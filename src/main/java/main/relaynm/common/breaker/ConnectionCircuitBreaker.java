/*
 * Degrades a connection one way only, from NORMAL to SAFE_MODE to VANILLA_PASSTHROUGH, by counting
 * scheduler failures and disconnects after optimisation; no method resets the counters or returns
 * to NORMAL.
 */
package main.relaynm.common.breaker;

/**
 * Conservative connection-level safety valve.
 * It does not require numeric inputs to decide state.
 */
public final class ConnectionCircuitBreaker {
    public enum State {
        NORMAL,
        SAFE_MODE,
        VANILLA_PASSTHROUGH
    }

    private State state = State.NORMAL;
    private int schedulerFailures;
    private int disconnectsAfterOptimize;

    /**
     * One failure moves NORMAL to SAFE_MODE, and a second moves to VANILLA_PASSTHROUGH; if a
     * disconnect already caused SAFE_MODE, the first failure leaves the state unchanged.
     */
    public synchronized void recordSchedulerFailure() {
        schedulerFailures++;
        if (schedulerFailures >= 1 && state == State.NORMAL) {
            state = State.SAFE_MODE;
        } else if (schedulerFailures >= 2) {
            state = State.VANILLA_PASSTHROUGH;
        }
    }

    /**
     * Needs two disconnects for SAFE_MODE and three for VANILLA_PASSTHROUGH; a second disconnect
     * while already in SAFE_MODE changes nothing.
     */
    public synchronized void recordDisconnectAfterOptimize() {
        disconnectsAfterOptimize++;
        if (disconnectsAfterOptimize >= 2 && state == State.NORMAL) {
            state = State.SAFE_MODE;
        } else if (disconnectsAfterOptimize >= 3) {
            state = State.VANILLA_PASSTHROUGH;
        }
    }

    public synchronized State state() {
        return state;
    }

    public synchronized boolean vanillaPassthrough() {
        return state == State.VANILLA_PASSTHROUGH;
    }

    public synchronized boolean safeMode() {
        return state != State.NORMAL;
    }
}
