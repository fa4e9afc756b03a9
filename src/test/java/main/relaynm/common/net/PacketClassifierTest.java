/*
 * Checks the precedence of PacketClassifier.classify, using records named to trigger several
 * families at once.
 */
package main.relaynm.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import main.relaynm.TestGame.ClientboundLevelChunkWithLightPacket;
import main.relaynm.TestGame.ClientboundSetTimePacket;
import main.relaynm.common.payload.RelayPayload;

import org.junit.jupiter.api.Test;

public class PacketClassifierTest {
  public record ClientboundLoginChunkPacket(RelayPayload payload) {
  }

  public record ClientboundChunkRelayPacket(RelayPayload payload) {
  }

  @Test
  void immediateNamesWinOverRelayPayloadsWhichWinOverBulkNames() {
    // The name holds both Login and Chunk and the record carries a relay payload, yet the
    // immediate name wins.
    assertEquals(TrafficClass.IMMEDIATE, PacketClassifier.classify(new ClientboundLoginChunkPacket(RelayPayload.heartbeat())));
    // A relay payload outranks Chunk in the name.
    assertEquals(TrafficClass.RELAY_CONTROL, PacketClassifier.classify(new ClientboundChunkRelayPacket(RelayPayload.heartbeat())));
    assertEquals(TrafficClass.BULK, PacketClassifier.classify(new ClientboundLevelChunkWithLightPacket(1)));
    assertEquals(TrafficClass.NORMAL, PacketClassifier.classify(new ClientboundSetTimePacket(1)));
    // A null packet is no error; it lands in NORMAL.
    assertEquals(TrafficClass.NORMAL, PacketClassifier.classify(null));
  }
}
