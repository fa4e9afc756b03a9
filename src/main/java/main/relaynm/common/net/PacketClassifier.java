/*
 * Classifies a packet by substrings of its class's simple name. Protocol, position and inventory
 * names map to IMMEDIATE, packets carrying a relay payload to RELAY_CONTROL, and chunk, light and
 * map names to BULK. Any other packet, and null, is NORMAL.
 */
package main.relaynm.common.net;

import main.relaynm.common.runtime.RelayPacketIntrospector;

public final class PacketClassifier {
  private PacketClassifier() {
  }

  public static TrafficClass classify(Object packet) {
    if (packet == null) {
      return TrafficClass.NORMAL;
    }

    String name = packet.getClass().getSimpleName();
    // Name checks run before the relay payload check, so a name match wins.
    if (containsAny(
        name,
        "KeepAlive",
        "Disconnect",
        "Teleport",
        "SynchronizePlayerPosition",
        "Respawn",
        "Login",
        "Configuration",
        "ResourcePack",
        "ContainerSet",
        "SetSlot",
        "SetCarriedItem"
    )) {
      return TrafficClass.IMMEDIATE;
    }

    if (RelayPacketIntrospector.tryExtractRelayPayload(packet) != null) {
      return TrafficClass.RELAY_CONTROL;
    }

    // Matching is a case-sensitive substring search, so any name containing "Chunk" is BULK.
    if (containsAny(name, "Chunk", "Light", "MapItemData", "LevelChunk", "SectionBlocksUpdate")) {
      return TrafficClass.BULK;
    }

    return TrafficClass.NORMAL;
  }

  public static boolean containsAny(String value, String... needles) {
    for (String needle : needles) {
      if (value.contains(needle)) {
        return true;
      }
    }
    return false;
  }
}
