/*
 * Checks which inputs switch the bulk caps on and off in BulkGovernor.compute, using the
 * high_latency preset.
 */
package main.relaynm.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.config.RelayConfigLoader;
import main.relaynm.common.config.RelayMode;
import main.relaynm.common.runtime.QueuedPacket;
import main.relaynm.common.runtime.RelayConnectionState;

import org.junit.jupiter.api.Test;

class BulkGovernorTest {
  private static final int UNLIMITED = Integer.MAX_VALUE;
  private final RelayConfig preset = RelayConfig.forMode(RelayMode.HIGH_LATENCY);

  @Test
  void capsApplyWhileBulkAndDeferAreOn() {
    BulkGovernor.DrainBudget budget = BulkGovernor.compute(preset, new RelayConnectionState("c"));
    // Normal stays unlimited and relay stays at 16 whatever the config; the other two values come
    // from the preset.
    assertEquals(new BulkGovernor.DrainBudget(UNLIMITED, 16, 24, 196_608), budget);
  }

  @Test
  void deferOffLiftsTheBulkCaps() {
    // Only defer_chunk_packets changes from the preset, yet both bulk caps are lifted.
    RelayConfig config = RelayConfigLoader.parse("mode = \"high_latency\"\n[bulk]\ndefer_chunk_packets = false\n");
    assertEquals(new BulkGovernor.DrainBudget(UNLIMITED, 16, UNLIMITED, UNLIMITED),
        BulkGovernor.compute(config, new RelayConnectionState("c")));
  }

  @Test
  void backlogPastItsCapLiftsTheBulkCapsForThatDrain() {
    RelayConnectionState state = new RelayConnectionState("c");
    // One queued bulk packet a byte larger than the backlog cap is enough to push pending bytes
    // past it.
    state.enqueue(new QueuedPacket("chunk", null, TrafficClass.BULK, preset.bulk().maxBacklogBytes() + 1, true, 0));
    assertEquals(UNLIMITED, BulkGovernor.compute(preset, state).maxBulkPackets());
    assertEquals(UNLIMITED, BulkGovernor.compute(preset, state).maxBulkBytes());
  }
}
