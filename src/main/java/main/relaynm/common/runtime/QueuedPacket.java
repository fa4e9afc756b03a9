/*
 * Records one packet waiting in a per-connection queue, with its traffic class, estimated size and
 * enqueue time.
 */
package main.relaynm.common.runtime;

import main.relaynm.common.net.TrafficClass;

public record QueuedPacket(
    Object packet,
    Object listener,
    TrafficClass trafficClass,
    int estimatedBytes,
    boolean requestedFlush,
    long enqueueNanos
) {
    /**
     * Size is 16 bytes per character of the class's simple name, never below 64; a class named
     * ChatPacket gives 160.
     */
    public static QueuedPacket of(Object packet, Object listener, TrafficClass trafficClass, boolean requestedFlush) {
        return new QueuedPacket(
            packet,
            listener,
            trafficClass,
            Math.max(64, packet == null ? 64 : packet.getClass().getSimpleName().length() * 16),
            requestedFlush,
            System.nanoTime()
        );
    }
}
