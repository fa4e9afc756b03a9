/*
 * Feeds packets of each traffic class to the scheduler with explicit sizes. It checks what a
 * single drain sends, in what order, and what stays queued.
 */
package main.relaynm.common.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import main.relaynm.TestGame.ClientboundKeepAlivePacket;
import main.relaynm.TestGame.ClientboundLevelChunkWithLightPacket;
import main.relaynm.TestGame.ClientboundSetTimePacket;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.v1210.PlatformHooks1210;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2535;
import net.minecraft.class_2658;

class OutboundSchedulerTest {
  private final PlatformHooks1210 hooks = new PlatformHooks1210();
  private final OutboundScheduler scheduler = new OutboundScheduler(new SimplePacketClassifier(hooks), hooks);
  private final class_2535 connection = new class_2535();
  /**
   * The state wraps the stub connection, whose sent() and flushes() record what the hooks pushed
   * to it.
   */
  private final RelayConnectionState state = new RelayConnectionState(new PlatformHooks1210.Connection(connection));

  @Test
  void drainsInPriorityOrderUnderTheBulkByteCapInsideOneBatchFlush() {
    ClientboundLevelChunkWithLightPacket firstChunk = new ClientboundLevelChunkWithLightPacket(1);
    ClientboundSetTimePacket normal = new ClientboundSetTimePacket(1);
    class_2658 relay = new class_2658(RelayPayload.heartbeat());
    ClientboundKeepAlivePacket keepAlive = new ClientboundKeepAlivePacket(1);

    scheduler.enqueue(state, firstChunk, null, 600, true);
    scheduler.enqueue(state, new ClientboundLevelChunkWithLightPacket(2), null, 600, true);
    scheduler.enqueue(state, normal, null, 10, true);
    scheduler.enqueue(state, relay, null, 10, true);
    scheduler.enqueue(state, keepAlive, null, 10, true);
    // Only bulk bytes are capped, at 1000.
    scheduler.drainSameTick(new OutboundScheduler.DrainContext(state,
        new DrainBudget(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 1000)));

    // Keep-alive goes first, then relay, then normal, then bulk. The first 600-byte chunk fits
    // under 1000, but the second would make 1200, so it stays queued.
    assertEquals(List.of(keepAlive, relay, normal, firstChunk), connection.sent());
    // All four sends share the one flush made in endBatchFlush.
    assertEquals(1, connection.flushes());
    assertEquals(1, state.pendingPackets());
    assertEquals(600, state.pendingBytes());
  }

  @Test
  void aBulkPacketOverTheByteCapLeavesAloneWhenItReachesTheHead() {
    ClientboundLevelChunkWithLightPacket large = new ClientboundLevelChunkWithLightPacket(1);

    // A 2000-byte chunk can never fit the 1000-byte cap, so it is sent alone at the head rather
    // than blocking the queue; the 10-byte one behind it then waits.
    scheduler.enqueue(state, large, null, 2000, true);
    scheduler.enqueue(state, new ClientboundLevelChunkWithLightPacket(2), null, 10, true);
    scheduler.drainSameTick(new OutboundScheduler.DrainContext(state,
        new DrainBudget(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 1000)));

    assertEquals(List.of(large), connection.sent());
  }
}
