// Stand-in for Minecraft's ServerPlayNetworkHandler (1.21 intermediary class_3244): a player's play
// listener.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 extends class_8609 {
    public final class_3222 field_14140;

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player, class_8792 clientData) {
        super(server, connection, clientData);
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public void method_18784() {
        // Only the keep-alive check runs; the game's tick also checks the player's movement and
        // more.
        method_52400();
    }
}
