/*
 * A queued packet with its listener, byte estimate and flush request; of() stamps the enqueue time
 * from System.nanoTime().
 */
package main.relaynm.common.core;

public record ScheduledPacket(
    Object packet,
    Object listener,
    int estimatedBytes,
    boolean originallyRequestedFlush,
    long enqueueNanoTime
) {
  public static ScheduledPacket of(Object packet, Object listener, int estimatedBytes, boolean flush) {
    return new ScheduledPacket(packet, listener, estimatedBytes, flush, System.nanoTime());
  }
}
