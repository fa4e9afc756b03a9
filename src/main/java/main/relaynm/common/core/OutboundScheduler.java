/*
 * Queues outgoing packets by traffic class and sends them in batches. enqueue asks the classifier
 * for a class, using the packet and the connection's current phase. It wraps the packet with its
 * listener, size estimate and flush flag, and files it in the connection state. drainSameTick
 * sends all immediate packets, then relay-control, normal and bulk packets up to the budget, in
 * that order. The whole drain runs between beginBatchFlush and endBatchFlush on the platform
 * hooks.
 */
package main.relaynm.common.core;

import java.util.Deque;
import java.util.Objects;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.platform.ConnectionFacade;
import main.relaynm.common.platform.PacketRef;
import main.relaynm.common.platform.PlatformHooks;

public final class OutboundScheduler {
  private final PacketClassifier classifier;
  private final PlatformHooks platformHooks;

  public OutboundScheduler(PacketClassifier classifier, PlatformHooks platformHooks) {
    this.classifier = Objects.requireNonNull(classifier, "classifier");
    this.platformHooks = Objects.requireNonNull(platformHooks, "platformHooks");
  }

  public TrafficClass classify(Object packet, RelayConnectionState state) {
    Objects.requireNonNull(state, "state");
    return classifier.classify(PacketRef.of(packet), state.phase());
  }

  public void enqueue(RelayConnectionState state, Object packet, Object listener, int estimatedBytes, boolean flush) {
    Objects.requireNonNull(state, "state");
    TrafficClass trafficClass = this.classify(packet, state);
    ScheduledPacket scheduledPacket = ScheduledPacket.of(packet, listener, estimatedBytes, flush);
    state.enqueue(scheduledPacket, trafficClass);
  }

  public void drainSameTick(DrainContext context) {
    Objects.requireNonNull(context, "context");
    RelayConnectionState state = context.state();
    if (state.isEmpty()) {
      return;
    }

    ConnectionFacade connection = state.connection();
    DrainBudget budget = context.budget();

    this.platformHooks.beginBatchFlush(connection);
    try {
      // Immediate packets have no cap and go first, ahead of every other class in the same batch.
      this.drainQueue(state, state.immediateQueue(), Integer.MAX_VALUE, Integer.MAX_VALUE);
      this.drainQueue(state, state.relayControlQueue(), budget.maxRelayControlPackets(), Integer.MAX_VALUE);
      this.drainQueue(state, state.normalQueue(), budget.maxNormalPackets(), Integer.MAX_VALUE);
      // Only the bulk queue has a byte cap; packets over any cap stay queued for a later drain.
      this.drainQueue(
          state,
          state.bulkQueue(),
          budget.maxBulkPackets(),
          budget.maxBulkBytes()
      );
    } catch (Throwable throwable) {
      // The error is logged with the connection id and rethrown, and the finally block still ends
      // the batch flush.
      RelayNmCommon.LOGGER.error("[RelayNM] Scheduler drain failed for {}", connection.connectionId(), throwable);
      throw throwable;
    } finally {
      this.platformHooks.endBatchFlush(connection);
    }
  }

  /**
   * Sends from the head of the queue until it is empty or a cap is hit. Each packet is removed
   * before it is sent and then subtracted from the state's pending totals.
   */
  private void drainQueue(
      RelayConnectionState state,
      Deque<ScheduledPacket> queue,
      int maxPackets,
      int maxBytes
  ) {
    int drainedPackets = 0;
    int drainedBytes = 0;

    while (!queue.isEmpty()) {
      ScheduledPacket packet = queue.peekFirst();
      // Negative estimates count as zero bytes, the same clamp the pending totals use.
      int estimatedBytes = Math.max(0, packet.estimatedBytes());
      // A packet cap of 0 sends nothing from this queue.
      if (drainedPackets >= maxPackets) {
        return;
      }
      // A packet that would pass the byte cap stays at the head for the next drain, e.g. cap 1000,
      // 900 drained, next 200 held. The first packet of a drain always goes, so one larger than
      // the cap cannot hold the queue for good.
      if (drainedPackets > 0 && drainedBytes + estimatedBytes > maxBytes) {
        return;
      }

      queue.removeFirst();
      this.platformHooks.sendNow(state.connection(), packet.packet(), packet.listener(), false);
      state.onPacketDrained(packet);
      drainedPackets++;
      drainedBytes += estimatedBytes;
    }
  }

  /**
   * Pairs one connection's state with the budget for a single drain; both must be non-null.
   */
  public record DrainContext(RelayConnectionState state, DrainBudget budget) {
    public DrainContext {
      Objects.requireNonNull(state, "state");
      Objects.requireNonNull(budget, "budget");
    }

    public static DrainContext unlimited(RelayConnectionState state) {
      return new DrainContext(state, DrainBudget.unlimited());
    }
  }
}
