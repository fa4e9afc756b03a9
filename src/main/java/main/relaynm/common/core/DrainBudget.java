/*
 * Caps for one drain pass: packets per queue and bulk bytes; unlimited() sets every cap to
 * Integer.MAX_VALUE.
 */
package main.relaynm.common.core;

public record DrainBudget(
    int maxNormalPackets,
    int maxRelayControlPackets,
    int maxBulkPackets,
    int maxBulkBytes
) {
  public static DrainBudget unlimited() {
    return new DrainBudget(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }
}
