/*
 * Holds the queueing state of one connection: four FIFO deques keyed by traffic class, pending
 * counts, lifetime counters, a circuit breaker and flags set by other runtime code. enqueue adds a
 * packet to the matching deque and raises both the pending and queued totals. Each packet taken
 * from a deque should then be reported once through onDrain or onDrop so the pending figures fall
 * again. The deques are returned directly, so removal happens outside this class, and no locking
 * is done here.
 */
package main.relaynm.common.runtime;

import java.util.ArrayDeque;
import java.util.Deque;

import main.relaynm.common.breaker.ConnectionCircuitBreaker;

public final class RelayConnectionState {
    private final String connectionId;
    private final Deque<QueuedPacket> immediate = new ArrayDeque<>();
    private final Deque<QueuedPacket> normal = new ArrayDeque<>();
    private final Deque<QueuedPacket> bulk = new ArrayDeque<>();
    private final Deque<QueuedPacket> relay = new ArrayDeque<>();
    private final ConnectionCircuitBreaker breaker = new ConnectionCircuitBreaker();

    /**
     * Sum of QueuedPacket estimates, not real encoded sizes.
     */
    private long pendingBytes;
    private int pendingPackets;
    private int lastKnownLatencyMs;
    private int timeoutGraceUses;
    private boolean clientFlushQueued;
    private boolean compressionConfigured;
    private boolean relayPeerDetected;
    private long totalQueuedPackets;
    private long totalSentPackets;
    private long totalDroppedPackets;
    private long totalQueuedBytes;
    private long totalSentBytes;
    private long totalDroppedBytes;
    private long supersededRelayControlPackets;
    private long staleBulkDrops;

    public RelayConnectionState(String connectionId) {
        this.connectionId = connectionId;
    }

    public String connectionId() {
        return connectionId;
    }

    public Deque<QueuedPacket> immediate() {
        return immediate;
    }

    public Deque<QueuedPacket> normal() {
        return normal;
    }

    public Deque<QueuedPacket> bulk() {
        return bulk;
    }

    public Deque<QueuedPacket> relay() {
        return relay;
    }

    public void enqueue(QueuedPacket packet) {
        // The switch has no default, so a null traffic class throws NullPointerException here
        // before any counter changes.
        switch (packet.trafficClass()) {
            case IMMEDIATE -> immediate.addLast(packet);
            case NORMAL -> normal.addLast(packet);
            case BULK -> bulk.addLast(packet);
            case RELAY_CONTROL -> relay.addLast(packet);
        }

        pendingPackets++;
        pendingBytes += packet.estimatedBytes();
        totalQueuedPackets++;
        totalQueuedBytes += packet.estimatedBytes();
    }

    public void onDrain(QueuedPacket packet) {
        // Clamped at zero, so an extra drain or drop report cannot push the counts negative.
        pendingPackets = Math.max(0, pendingPackets - 1);
        pendingBytes = Math.max(0, pendingBytes - packet.estimatedBytes());
        totalSentPackets++;
        totalSentBytes += packet.estimatedBytes();
    }

    /**
     * staleBulk and supersededRelay only add to the breakdown counters. Both may be true, and in
     * every case the packet also counts as dropped.
     */
    public void onDrop(QueuedPacket packet, boolean staleBulk, boolean supersededRelay) {
        pendingPackets = Math.max(0, pendingPackets - 1);
        pendingBytes = Math.max(0, pendingBytes - packet.estimatedBytes());
        totalDroppedPackets++;
        totalDroppedBytes += packet.estimatedBytes();
        if (staleBulk) {
            staleBulkDrops++;
        }
        if (supersededRelay) {
            supersededRelayControlPackets++;
        }
    }

    public long pendingBytes() {
        return pendingBytes;
    }

    public int pendingPackets() {
        return pendingPackets;
    }

    public int lastKnownLatencyMs() {
        return lastKnownLatencyMs;
    }

    public void setLastKnownLatencyMs(int lastKnownLatencyMs) {
        // Negative latencies are stored as 0.
        this.lastKnownLatencyMs = Math.max(0, lastKnownLatencyMs);
    }

    public int timeoutGraceUses() {
        return timeoutGraceUses;
    }

    public void incrementTimeoutGraceUses() {
        timeoutGraceUses++;
    }

    public ConnectionCircuitBreaker breaker() {
        return breaker;
    }

    public boolean clientFlushQueued() {
        return clientFlushQueued;
    }

    public void setClientFlushQueued(boolean clientFlushQueued) {
        this.clientFlushQueued = clientFlushQueued;
    }

    public boolean compressionConfigured() {
        return compressionConfigured;
    }

    public void setCompressionConfigured(boolean compressionConfigured) {
        this.compressionConfigured = compressionConfigured;
    }

    public boolean relayPeerDetected() {
        return relayPeerDetected;
    }

    public void setRelayPeerDetected(boolean relayPeerDetected) {
        this.relayPeerDetected = relayPeerDetected;
    }

    public long totalQueuedPackets() {
        return totalQueuedPackets;
    }

    public long totalSentPackets() {
        return totalSentPackets;
    }

    public long totalDroppedPackets() {
        return totalDroppedPackets;
    }

    public long staleBulkDrops() {
        return staleBulkDrops;
    }

    public long supersededRelayControlPackets() {
        return supersededRelayControlPackets;
    }

    /**
     * Reads the deques rather than pendingPackets, so it can disagree with the counters when a
     * packet is removed without onDrain or onDrop.
     */
    public boolean isEmpty() {
        return immediate.isEmpty() && normal.isEmpty() && bulk.isEmpty() && relay.isEmpty();
    }

    /**
     * Pending is shown as packets/bytes. For example, pending=2/128B means two packets estimated
     * at 64 bytes each.
     */
    public String summary() {
        return String.format(
            "%s queued=%d sent=%d dropped=%d pending=%d/%dB staleBulkDrops=%d supersededRelay=%d breaker=%s relayPeer=%s latencyMs=%d",
            connectionId,
            totalQueuedPackets,
            totalSentPackets,
            totalDroppedPackets,
            pendingPackets,
            pendingBytes,
            staleBulkDrops,
            supersededRelayControlPackets,
            breaker.state(),
            relayPeerDetected,
            lastKnownLatencyMs
        );
    }
}
