package main.relaynm.v1210;

import static main.relaynm.common.payload.RelayOpcodes.AGGREGATE;
import static main.relaynm.common.payload.RelayOpcodes.CONFIG_SNAPSHOT;
import static main.relaynm.common.payload.RelayOpcodes.HEARTBEAT;
import static main.relaynm.common.payload.RelayOpcodes.HELLO;
import static main.relaynm.common.payload.RelayOpcodes.HELLO_ACK;
import static main.relaynm.common.payload.RelayOpcodes.SUMMARY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import main.relaynm.TestGame;
import main.relaynm.common.payload.RelayPayload;

import org.junit.jupiter.api.Test;

import net.minecraft.class_8710;
import standin.Host;

class PlayConnectionTest {
    private final Host host = TestGame.host();

    @Test
    void helloIsAnsweredAcknowledgedAndFollowedByHeartbeats() {
        host.join("Player");
        host.tick(20);
        // The join's hello and the first tick's cross before the reply; the ack stops the rest.
        assertEquals(List.of(HELLO, HELLO), opcodes(host.toServer));
        assertEquals(List.of(AGGREGATE, AGGREGATE), opcodes(host.toClient));
        // The first aggregate bundles the acknowledgement, a config snapshot and a summary, in
        // that order.
        assertEquals(List.of(HELLO_ACK, CONFIG_SNAPSHOT, SUMMARY), opcodes(((RelayPayload) host.toClient.get(0)).unpackAggregate()));

        host.tick(100);
        // After 120 ticks in all, exactly one heartbeat has followed the two hellos.
        assertEquals(List.of(HELLO, HELLO, HEARTBEAT), opcodes(host.toServer));
    }

    @Test
    void joiningSetsTheCompressionThresholdOnThePlayersConnection() {
        host.join("Player");
        assertEquals(256, host.serverConnection.compressionThreshold());
    }

    /**
     * Every payload is cast to RelayPayload, so a payload of another type fails the test with a
     * ClassCastException.
     */
    private static List<Integer> opcodes(List<? extends class_8710> payloads) {
        return payloads.stream().map(payload -> ((RelayPayload) payload).opcode()).toList();
    }
}
