/*
 * Checks runtime rules across several classes. These cover superseding queued relay control
 * payloads, circuit breaker steps, per-object state, and bypass channel matching.
 */
package main.relaynm.common.runtime;

import static main.relaynm.common.breaker.ConnectionCircuitBreaker.State.NORMAL;
import static main.relaynm.common.breaker.ConnectionCircuitBreaker.State.SAFE_MODE;
import static main.relaynm.common.breaker.ConnectionCircuitBreaker.State.VANILLA_PASSTHROUGH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.relaynm.TestGame.ClientboundLevelChunkWithLightPacket;
import main.relaynm.common.breaker.ConnectionCircuitBreaker;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.payload.RelayPayload;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2658;

public class RuntimeRulesTest {
    private final RelayRuntime runtime = new RelayRuntime(RelayConfig.defaults());
    /**
     * A plain Object serves as the connection handle, so the runtime holds state for whatever
     * object it is given.
     */
    private final Object connection = new Object();

    @Test
    void configSnapshotSummaryAndHeartbeatSupersedeTheirQueuedCopy() {
        List<RelayPayload> sent = List.of(RelayPayload.configSnapshot("a"), RelayPayload.summary("a"), RelayPayload.heartbeat(),
                RelayPayload.hello("x"), RelayPayload.configSnapshot("b"), RelayPayload.summary("b"), RelayPayload.heartbeat(),
                RelayPayload.hello("y"));
        List<class_2658> packets = sent.stream().map(class_2658::new).toList();
        packets.forEach(packet -> runtime.shouldQueueServerSend(connection, packet, null, 0));
        RelayConnectionState state = runtime.stateFor(connection);
        // The later config snapshot, summary and heartbeat replace the earlier ones. That leaves
        // hello x, snapshot b, summary b, heartbeat, hello y in that order; hellos are not
        // superseded.
        assertEquals(packets.subList(3, 8), state.relay().stream().map(QueuedPacket::packet).toList());
        // Each dropped copy is counted once, giving 3.
        assertEquals(3, state.supersededRelayControlPackets());
    }

    @Test
    void breakerStepsTowardPassthroughAndFailedDrainsTripIt() {
        ConnectionCircuitBreaker breaker = new ConnectionCircuitBreaker();
        // The first disconnect after optimizing leaves the breaker NORMAL; it takes two to reach
        // SAFE_MODE and a third for VANILLA_PASSTHROUGH.
        breaker.recordDisconnectAfterOptimize();
        assertEquals(NORMAL, breaker.state());
        breaker.recordDisconnectAfterOptimize();
        assertEquals(SAFE_MODE, breaker.state());
        breaker.recordDisconnectAfterOptimize();
        assertEquals(VANILLA_PASSTHROUGH, breaker.state());

        ClientboundLevelChunkWithLightPacket chunk = new ClientboundLevelChunkWithLightPacket(1);
        // These queue on the runtime's state for the connection, whose breaker is separate from
        // the standalone one above.
        runtime.shouldQueueServerSend(connection, chunk, null, 0);
        runtime.shouldQueueServerSend(connection, chunk, null, 0);
        int[] batchesEnded = {0};
        RelayRuntime.ServerDrainAdapter failing = new RelayRuntime.ServerDrainAdapter() {
            public void beginBatch() {
            }

            public void send(Object packet, Object listener) {
                throw new IllegalStateException("send failed");
            }

            public void endBatch() {
                batchesEnded[0]++;
            }

            public int latencyMs() {
                return 0;
            }
        };
        // One failed drain moves the breaker straight to SAFE_MODE, a single step where the
        // disconnects above needed two. endBatch still runs once despite the exception.
        runtime.drainServer(connection, failing);
        assertEquals(SAFE_MODE, runtime.stateFor(connection).breaker().state());
        assertEquals(1, batchesEnded[0]);
        runtime.drainServer(connection, failing);
        assertEquals(VANILLA_PASSTHROUGH, runtime.stateFor(connection).breaker().state());
        // In passthrough, a server send is no longer queued.
        assertFalse(runtime.shouldQueueServerSend(connection, chunk, null, 0));
    }

    @Test
    void connectionsWithTheSameIdentityHashKeepTheirOwnState() {
        Map<Integer, Object> byHash = new HashMap<>();
        Object handle;
        Object earlier;
        // Objects are made until two share an identity hash; earlier is the first holder of that
        // hash and handle is the newcomer.
        do {
            handle = new Object();
            earlier = byHash.putIfAbsent(System.identityHashCode(handle), handle);
        } while (earlier == null);
        runtime.markRelayPeerDetected(earlier);
        // Marking one does not mark the other, and their limiters differ, so state is per object,
        // not per hash.
        assertFalse(runtime.relayPeerDetected(handle));
        assertNotSame(runtime.limiterFor(earlier), runtime.limiterFor(handle));
    }

    public record ModChannel(String id) {
    }

    public record ModPayload(ModChannel type) {
    }

    /**
     * These records nest a channel id three levels inside a packet named like a serverbound custom
     * payload packet.
     */
    public record ServerboundCustomPayloadPacket(Object payload) {
    }

    @Test
    void bypassChannelsMatchAWholeIdInAnyCaseOrASuffixAsWritten() {
        RelayPayload relay = RelayPayload.heartbeat();
        // A full id matches regardless of case, while the suffix after the colon matches only as
        // written, so RELAY_NM/CONTROL fails.
        assertTrue(RelayPacketIntrospector.matchesBypassChannel(List.of("MINECRAFT:RELAY_NM/CONTROL"), relay));
        assertTrue(RelayPacketIntrospector.matchesBypassChannel(List.of("relay_nm/control"), relay));
        assertFalse(RelayPacketIntrospector.matchesBypassChannel(List.of("RELAY_NM/CONTROL"), relay));
        assertFalse(RelayPacketIntrospector.matchesBypassChannel(List.of(), relay));

        Object voice = new ServerboundCustomPayloadPacket(new ModPayload(new ModChannel("voicechat:audio")));
        // Any one entry is enough, and "audio" matches as the part after the colon.
        assertTrue(RelayPacketIntrospector.matchesBypassChannel(List.of("other:x", "audio"), voice));
        // The namespace before the colon does not count as a match.
        assertFalse(RelayPacketIntrospector.matchesBypassChannel(List.of("voicechat"), voice));
        // An object with no channel id matches nothing.
        assertFalse(RelayPacketIntrospector.matchesBypassChannel(List.of("audio"), new Object()));
    }
}
