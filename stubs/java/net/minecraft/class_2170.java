// Stand-in for Minecraft's CommandManager (1.21 intermediary class_2170).
package net.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class class_2170 {
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /**
     * Lacks Minecraft's per-environment inclusion flags.
     */
    public enum class_5364 {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
