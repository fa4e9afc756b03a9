// Stand-in for Minecraft's CustomPayloadS2CPacket (1.21 intermediary class_2658), used by the host.
package net.minecraft;

public record class_2658(class_8710 comp_1646) implements class_2596<Object> {
}
