/*
 * Drives the client handshake state tick by tick and records on which ticks each action comes out.
 */
package main.relaynm.common.client;

import static main.relaynm.common.client.RelayClientHandshakeState.TickAction.NONE;
import static main.relaynm.common.client.RelayClientHandshakeState.TickAction.SEND_HEARTBEAT;
import static main.relaynm.common.client.RelayClientHandshakeState.TickAction.SEND_HELLO;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RelayClientHandshakeStateTest {
    private final RelayClientHandshakeState handshake = new RelayClientHandshakeState();

    @Test
    void hellosGoOutAtTicksOneFiveAndTwentyOnlyUntilAcknowledged() {
        // Ticking before onJoin yields NONE and does not start the hello schedule.
        assertEquals(NONE, handshake.tick());
        handshake.onJoin();
        assertEquals(List.of(1, 5, 20), ticksOf(SEND_HELLO, 200));
    }

    @Test
    void heartbeatsFollowTheAckEveryHundredTicks() {
        handshake.onJoin();
        // This first tick sends the first hello, so the ack lands after tick 1 and the heartbeat
        // count starts from the next tick.
        handshake.tick();
        handshake.onAcknowledge();
        assertEquals(List.of(100, 200), ticksOf(SEND_HEARTBEAT, 200));
        // The 50 ticks after those 200 still carry no hello once acknowledged.
        assertEquals(List.of(), ticksOf(SEND_HELLO, 50));
    }

    private List<Integer> ticksOf(RelayClientHandshakeState.TickAction action, int ticks) {
        List<Integer> out = new ArrayList<>();
        // Tick numbers restart at 1 on every call, while the handshake state carries on.
        for (int tick = 1; tick <= ticks; tick++) {
            if (handshake.tick() == action) {
                out.add(tick);
            }
        }
        return out;
    }
}
