// Stand-in for Minecraft's CommandRegistryAccess (1.21 intermediary class_7157): a parameter type.
package net.minecraft;

public interface class_7157 {
}
