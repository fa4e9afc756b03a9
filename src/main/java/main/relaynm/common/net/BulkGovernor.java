/*
 * Turns the config and a connection's backlog into one drain's per-class send limits.
 */
package main.relaynm.common.net;

import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.runtime.RelayConnectionState;

/**
 * Per-drain budgets for a server connection.
 */
public final class BulkGovernor {
  /**
   * At most this many relay packets go out per drain, on the server and on the client.
   */
  public static final int MAX_RELAY_PACKETS = 16;

  private BulkGovernor() {
  }

  /**
   * Normal packets are never limited and relay packets get MAX_RELAY_PACKETS. Bulk packets and
   * bytes take the config's caps only while bulk and defer are both on and the backlog is at most
   * max_backlog_bytes, so a backlog exactly at the cap stays capped. The test shows the
   * high_latency preset giving 24 packets and 196_608 bytes.
   */
  public static DrainBudget compute(RelayConfig config, RelayConnectionState state) {
    RelayConfig.Bulk bulk = config.bulk();
    // Once the backlog passes its cap the bulk caps are lifted for this drain, so deferring cannot
    // grow the backlog without bound.
    boolean capped = bulk.enabled()
        && bulk.deferChunkPackets()
        && state.pendingBytes() <= bulk.maxBacklogBytes();
    return new DrainBudget(
        Integer.MAX_VALUE,
        MAX_RELAY_PACKETS,
        capped ? bulk.maxPacketsPerTick() : Integer.MAX_VALUE,
        capped ? bulk.maxBytesPerTick() : Integer.MAX_VALUE
    );
  }

  public record DrainBudget(int maxNormalPackets, int maxRelayPackets, int maxBulkPackets, int maxBulkBytes) {
  }
}
