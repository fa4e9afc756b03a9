/*
 * Maps a packet and the connection's current phase to a traffic class.
 */
package main.relaynm.common.core;

import main.relaynm.common.platform.ConnectionPhase;
import main.relaynm.common.platform.PacketRef;

public interface PacketClassifier {
  TrafficClass classify(PacketRef packetRef, ConnectionPhase phase);
}
