// Stand-in for Minecraft's Packet (1.21 intermediary class_2596): a marker type; game packets are
// the host's and the tests'.
package net.minecraft;

public interface class_2596<T> {
}
