// Stand-in for Minecraft's ServerCommonNetworkHandler (1.21 intermediary class_8609): sending with
// flushes that can be held back, custom payloads handed to Fabric API's receivers, and the
// keep-alive timeout of the base tick.
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

public abstract class class_8609 {
    private static final class_2561 field_45015 = class_2561.method_43470("Timed out");

    protected final MinecraftServer server;
    protected final class_2535 field_45013;
    private boolean field_45017;
    private long field_45016 = System.currentTimeMillis();
    private boolean flushDisabled;

    public class_8609(MinecraftServer server, class_2535 connection, class_8792 clientData) {
        this.server = server;
        this.field_45013 = connection;
    }

    protected void method_53046() {
        flushDisabled = true;
    }

    protected void method_53047() {
        flushDisabled = false;
        field_45013.method_52915();
    }

    protected int method_52405() {
        return 0;
    }

    public void method_52391(class_2596<?> packet, class_7648 callbacks) {
        field_45013.method_52906(packet, callbacks, !flushDisabled);
    }

    public void method_14364(class_2596<?> packet) {
        method_52391(packet, null);
    }

    public void method_52392(class_2817 packet) {
        if (this instanceof class_3244 play) {
            ServerPlayNetworking.receive(server, play.field_14140, packet.comp_1647());
        }
    }

    public void method_52396(class_2561 reason) {
        field_45013.method_10747(reason);
    }

    /**
     * Waiting 15 s or more for a keep-alive answer disconnects.
     */
    protected void method_52400() {
        // field_45017 is never set in this stub, so it never disconnects; the game sends a
        // keep-alive every 15 s and sets it while waiting for the answer.
        if (field_45017 && System.currentTimeMillis() - field_45016 >= 15_000L) {
            method_52396(field_45015);
        }
    }
}
