// Stand-in for Minecraft's PacketCallbacks (1.21 intermediary class_7648): a marker type.
package net.minecraft;

public interface class_7648 {
}
