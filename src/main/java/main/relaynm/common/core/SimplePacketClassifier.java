/*
 * Picks a traffic class by asking the platform hooks a series of yes/no questions about the
 * packet, returning at the first match. State transition, disconnect, keep-alive, teleport or
 * correction, inventory sync and resource pack handshake packets are IMMEDIATE. Relay payloads are
 * RELAY_CONTROL, chunk-like and light update packets are BULK, and everything else is NORMAL.
 */
package main.relaynm.common.core;

import java.util.Objects;

import main.relaynm.common.platform.ConnectionPhase;
import main.relaynm.common.platform.PacketRef;
import main.relaynm.common.platform.PlatformHooks;

public final class SimplePacketClassifier implements PacketClassifier {
  private final PlatformHooks platformHooks;

  public SimplePacketClassifier(PlatformHooks platformHooks) {
    this.platformHooks = Objects.requireNonNull(platformHooks, "platformHooks");
  }

  @Override
  public TrafficClass classify(PacketRef packetRef, ConnectionPhase phase) {
    Objects.requireNonNull(packetRef, "packetRef");
    Objects.requireNonNull(phase, "phase");

    Object packet = packetRef.packet();
    if (this.platformHooks.isStateTransitionPacket(packet)) {
      return TrafficClass.IMMEDIATE;
    }
    if (this.platformHooks.isDisconnectPacket(packet)) {
      return TrafficClass.IMMEDIATE;
    }
    if (this.platformHooks.isKeepAlivePacket(packet)) {
      return TrafficClass.IMMEDIATE;
    }
    if (this.platformHooks.isTeleportOrCorrectionPacket(packet)) {
      return TrafficClass.IMMEDIATE;
    }
    if (this.platformHooks.isInventorySyncPacket(packet)) {
      return TrafficClass.IMMEDIATE;
    }
    if (this.platformHooks.isResourcePackHandshakePacket(packet)) {
      return TrafficClass.IMMEDIATE;
    }
    // This check comes after all IMMEDIATE checks, so a packet that matches both goes immediate.
    if (this.platformHooks.isRelayPayload(packet)) {
      return TrafficClass.RELAY_CONTROL;
    }
    if (this.platformHooks.isChunkLikePacket(packet) || this.platformHooks.isLightUpdatePacket(packet)) {
      return TrafficClass.BULK;
    }

    return TrafficClass.NORMAL;
  }
}
