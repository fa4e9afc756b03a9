/*
 * Holds one connection's outbound queues, one per traffic class, with running totals of pending
 * packets and bytes. enqueue appends to the class's queue and adds to the totals. The scheduler
 * removes packets from the exposed deques directly and calls onPacketDrained for each one, so the
 * totals drop. The phase starts at PLAY and is read by the classifier.
 */
package main.relaynm.common.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import main.relaynm.common.platform.ConnectionFacade;
import main.relaynm.common.platform.ConnectionPhase;

public final class RelayConnectionState {
  private final ConnectionFacade connection;
  private final Deque<ScheduledPacket> immediateQueue = new ArrayDeque<>();
  private final Deque<ScheduledPacket> normalQueue = new ArrayDeque<>();
  private final Deque<ScheduledPacket> bulkQueue = new ArrayDeque<>();
  private final Deque<ScheduledPacket> relayControlQueue = new ArrayDeque<>();

  private ConnectionPhase phase = ConnectionPhase.PLAY;
  /**
   * Sum of the clamped estimates of queued packets, held in a long so sums past the int range
   * still fit.
   */
  private long pendingBytes;
  private int pendingPackets;

  public RelayConnectionState(ConnectionFacade connection) {
    this.connection = Objects.requireNonNull(connection, "connection");
  }

  public ConnectionFacade connection() {
    return this.connection;
  }

  public ConnectionPhase phase() {
    return this.phase;
  }

  public void setPhase(ConnectionPhase phase) {
    this.phase = Objects.requireNonNull(phase, "phase");
  }

  public void enqueue(ScheduledPacket packet, TrafficClass trafficClass) {
    Objects.requireNonNull(packet, "packet");
    Objects.requireNonNull(trafficClass, "trafficClass");
    // Packets keep FIFO order within their class; nothing here orders packets across classes.
    this.queueFor(trafficClass).addLast(packet);
    this.pendingPackets++;
    // Negative estimates count as 0, as in onPacketDrained, so adding and subtracting stay in
    // step.
    this.pendingBytes += Math.max(0, packet.estimatedBytes());
  }

  /**
   * The live deques are returned, so a caller that removes from them must call onPacketDrained to
   * keep the totals right.
   */
  public Deque<ScheduledPacket> immediateQueue() {
    return this.immediateQueue;
  }

  public Deque<ScheduledPacket> normalQueue() {
    return this.normalQueue;
  }

  public Deque<ScheduledPacket> bulkQueue() {
    return this.bulkQueue;
  }

  public Deque<ScheduledPacket> relayControlQueue() {
    return this.relayControlQueue;
  }

  public long pendingBytes() {
    return this.pendingBytes;
  }

  public int pendingPackets() {
    return this.pendingPackets;
  }

  public boolean isEmpty() {
    return this.immediateQueue.isEmpty()
        && this.normalQueue.isEmpty()
        && this.bulkQueue.isEmpty()
        && this.relayControlQueue.isEmpty();
  }

  private Deque<ScheduledPacket> queueFor(TrafficClass trafficClass) {
    return switch (trafficClass) {
      case IMMEDIATE -> this.immediateQueue;
      case NORMAL -> this.normalQueue;
      case BULK -> this.bulkQueue;
      case RELAY_CONTROL -> this.relayControlQueue;
    };
  }

  public void onPacketDrained(ScheduledPacket packet) {
    // Both totals are clamped at zero, so a drain with no matching enqueue cannot make them
    // negative.
    this.pendingPackets = Math.max(0, this.pendingPackets - 1);
    this.pendingBytes = Math.max(0L, this.pendingBytes - Math.max(0, packet.estimatedBytes()));
  }
}
