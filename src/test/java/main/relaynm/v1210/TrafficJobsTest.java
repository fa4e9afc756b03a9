/*
 * Tests, one by one, the traffic jobs the mixins add to a play listener and its connection. These
 * are the bulk governor's packet, byte and staleness limits, the compat rule that lifts them, held
 * client sends, the custom payload flood limit with its bypass channels, and keep-alive timeout
 * grace. Each test builds a listener over the instance's connection stub, with a config read from
 * a TOML string. The config is reset to defaults after every test, so one test's settings never
 * reach the next.
 */
package main.relaynm.v1210;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import main.relaynm.TestGame;
import main.relaynm.TestGame.ClientboundKeepAlivePacket;
import main.relaynm.TestGame.ClientboundLevelChunkWithLightPacket;
import main.relaynm.TestGame.ClientboundSetTimePacket;
import main.relaynm.common.breaker.ConnectionCircuitBreaker;
import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.mixin.access.ServerCommonPacketListenerAccess;
import main.relaynm.common.payload.RelayPayload;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_2535;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8710;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

/**
 * One test a traffic job, through the mixins. The server tests turn the client send queue off,
 * so the server connection records what the listener sent as a dedicated server's would.
 */
class TrafficJobsTest {
    /**
     * Tests append their own tables after this one, which is why it ends in a newline.
     */
    private static final String SERVER_ONLY = "[scheduler]\nclient_enabled = false\n";

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty sent list and
     * zero flushes.
     */
    private final class_2535 connection = new class_2535();
    private class_3244 listener;

    @AfterEach
    void restoreDefaults() throws Exception {
        TestGame.useDefaults();
    }

    /**
     * Applies the config, then builds a listener over this test's connection and keeps it in the
     * field for timeOut.
     */
    private class_3244 listener(String toml) throws Exception {
        TestGame.useConfig(toml);
        listener = new class_3244(new MinecraftServer(), connection, new class_3222("Player"), new class_8792());
        return listener;
    }

    @Test
    void serverSendsImmediatelyOrInPriorityOrderWithinTheBulkBudget() throws Exception {
        listener(SERVER_ONLY + "[bulk]\nmax_packets_per_tick = 2\n");
        ClientboundKeepAlivePacket keepAlive = new ClientboundKeepAlivePacket(1);
        ClientboundSetTimePacket normal = new ClientboundSetTimePacket(2);
        class_2658 relay = new class_2658(RelayPayload.heartbeat());
        List<ClientboundLevelChunkWithLightPacket> chunks = List.of(new ClientboundLevelChunkWithLightPacket(1),
                new ClientboundLevelChunkWithLightPacket(2), new ClientboundLevelChunkWithLightPacket(3));

        chunks.forEach(chunk -> listener.method_52391(chunk, null));
        listener.method_52391(normal, null);
        listener.method_52391(relay, null);
        listener.method_52391(keepAlive, null);
        // Only the keep-alive leaves at once, with one flush; the three chunks, the time packet
        // and the relay payload wait for the listener tick.
        assertEquals(List.of(keepAlive), connection.sent());
        assertEquals(1, connection.flushes());

        listener.method_18784();
        // The tick drains in priority order: the relay payload, then the normal packet, then bulk.
        // The budget of 2 counts only the chunks, so two of the three leave and the list holds
        // five entries.
        assertEquals(List.of(keepAlive, relay, normal, chunks.get(0), chunks.get(1)), connection.sent());
        assertEquals(2, connection.flushes(), "the drain flushes once, when flushing is enabled again");
        listener.method_18784();
        // The third chunk leaves on the next tick, at index 5.
        assertEquals(chunks.get(2), connection.sent().get(5));
    }

    @Test
    void bulkPastTheTickBudgetLeavesOnLaterTicksOnBothSides() throws Exception {
        ClientboundLevelChunkWithLightPacket first = new ClientboundLevelChunkWithLightPacket(1);
        ClientboundLevelChunkWithLightPacket second = new ClientboundLevelChunkWithLightPacket(2);
        listener(SERVER_ONLY + "[bulk]\nmax_bytes_per_tick = 100\n");
        listener.method_52391(first, null);
        listener.method_52391(second, null);
        // Each chunk is larger than the 100 byte budget; the first still leaves, alone, and the
        // second waits a tick.
        listener.method_18784();
        assertEquals(List.of(first), connection.sent(), "a chunk larger than the byte budget leaves alone");
        listener.method_18784();
        assertEquals(List.of(first, second), connection.sent());

        // No SERVER_ONLY here, so the client send queue is on and the budget of one packet per
        // tick applies to the connection tick.
        TestGame.useConfig("[bulk]\nmax_packets_per_tick = 1\n");
        class_2535 client = new class_2535();
        client.method_52906(first, null, true);
        client.method_52906(second, null, true);
        // The first connection tick sends first, and the second tick sends what the budget held
        // back.
        client.method_10754();
        client.method_10754();
        assertEquals(List.of(first, second), client.sent(), "what the budget held leaves on the next tick");
    }

    @Test
    void staleChunksAreDroppedInAModeThatDropsThem() throws Exception {
        listener("mode = \"unstable_link\"\n" + SERVER_ONLY + "[bulk]\ndrop_stale_after_ticks = 1\n");
        listener.method_52391(new ClientboundLevelChunkWithLightPacket(1), null);
        // The sleep ages the queued chunk past one tick by wall clock (a game tick is 50 ms)
        // before any listener tick runs.
        Thread.sleep(80);
        listener.method_18784();
        assertTrue(connection.sent().isEmpty());
        // The drop is counted in the per-listener state the runtime keeps, not sent.
        assertEquals(1, RelayHooks.runtime().stateFor(listener).staleBulkDrops());
    }

    @Test
    void aCompatRuleNamingALoadedModLiftsTheBulkCaps() throws Exception {
        // relay-nm is loaded in the test game, so the rule applies and both chunks leave in one
        // tick despite max_packets_per_tick = 1.
        listener(SERVER_ONLY + "[bulk]\nmax_packets_per_tick = 1\n[compat]\ndisable_bulk_governor_if_mod_loaded = [\"relay-nm\"]\n");
        listener.method_52391(new ClientboundLevelChunkWithLightPacket(1), null);
        listener.method_52391(new ClientboundLevelChunkWithLightPacket(2), null);
        listener.method_18784();
        assertEquals(2, connection.sent().size());
    }

    @Test
    void clientSendsWaitForTheConnectionTickAndLeaveWithOneFlush() throws Exception {
        // The defaults leave the client send queue on.
        TestGame.useDefaults();
        ClientboundKeepAlivePacket keepAlive = new ClientboundKeepAlivePacket(1);
        ClientboundSetTimePacket first = new ClientboundSetTimePacket(1);
        ClientboundSetTimePacket second = new ClientboundSetTimePacket(2);
        connection.method_52906(first, null, true);
        connection.method_52906(second, null, true);
        connection.method_52906(keepAlive, null, true);
        // The keep-alive skips the queue, and its flush is the first one counted.
        assertEquals(List.of(keepAlive), connection.sent());

        connection.method_10754();
        // The connection tick releases the held packets in send order with one more flush, so
        // three flush requests become two flushes.
        assertEquals(List.of(keepAlive, first, second), connection.sent());
        assertEquals(2, connection.flushes());
    }

    /**
     * A payload on a channel the mod does not own, named as a bypass channel in the test below.
     */
    public record OtherModChat() implements class_8710 {
        @Override
        public class_8710.class_9154<OtherModChat> method_56479() {
            return new class_8710.class_9154<>("othermod:chat");
        }
    }

    @Test
    void customPayloadFloodDisconnectsPastTheBurstButNeverLimitsOrHoldsABypassChannel() throws Exception {
        listener(SERVER_ONLY + "[flood]\nunknown_custom_payload_burst = 2\n[compat]\nbypass_channels = [\"othermod:chat\"]\n");
        OtherModChat chat = new OtherModChat();
        // Five inbound payloads on the bypass channel, more than the burst of 2, are never counted
        // toward the limit.
        for (int i = 0; i < 5; i++) {
            listener.method_52392(new class_2817(chat));
        }
        assertNull(connection.disconnectReason());
        class_2658 reply = new class_2658(chat);
        listener.method_14364(reply);
        // A send on the bypass channel is neither limited nor held, even though the listener has
        // not ticked.
        assertEquals(List.of(reply), connection.sent(), "a bypass channel leaves before the tick");

        class_8710 unknown = () -> class_8710.method_56483("test/unknown");
        listener.method_52392(new class_2817(unknown));
        listener.method_52392(new class_2817(unknown));
        assertNull(connection.disconnectReason());
        // The third unknown payload goes past the burst of 2 and disconnects; the five bypass
        // payloads before it did not count.
        listener.method_52392(new class_2817(unknown));
        assertEquals("Custom payload rate limit exceeded", connection.disconnectReason().getString());
    }

    @Test
    void keepAliveTimeoutsAreGracedUpToTheLimitThenDisconnectAndAreRecorded() throws Exception {
        // max_consecutive_misses = 2 grants two graced misses; the third disconnects.
        listener("[timeouts]\nmax_consecutive_misses = 2\n");
        ServerCommonPacketListenerAccess access = (ServerCommonPacketListenerAccess) listener;
        // Each graced miss leaves the player connected, clears the pending flag and restarts the
        // keep-alive clock at the current time.
        for (int miss = 0; miss < 2; miss++) {
            long before = System.currentTimeMillis();
            timeOut(access);
            assertNull(connection.disconnectReason());
            assertFalse(access.relaynm$getKeepAlivePending());
            assertTrue(access.relaynm$getKeepAliveTime() >= before);
        }
        timeOut(access);
        assertEquals("Timed out", connection.disconnectReason().getString());
        // One more timeout after the disconnect leaves this listener's circuit breaker in
        // SAFE_MODE.
        timeOut(access);
        assertEquals(ConnectionCircuitBreaker.State.SAFE_MODE, RelayHooks.runtime().stateFor(listener).breaker().state());
    }

    /**
     * Marks a keep-alive as pending and backdates its send time by 20 s, past Minecraft's 15 s
     * keep-alive limit. The listener tick then sees a missed reply.
     */
    private void timeOut(ServerCommonPacketListenerAccess access) {
        access.relaynm$setKeepAlivePending(true);
        access.relaynm$setKeepAliveTime(System.currentTimeMillis() - 20_000);
        listener.method_18784();
    }
}
