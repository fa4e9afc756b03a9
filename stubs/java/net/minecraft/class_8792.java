// Stand-in for Minecraft's ConnectedClientData (1.21 intermediary class_8792): a parameter type.
package net.minecraft;

public class class_8792 {
}
