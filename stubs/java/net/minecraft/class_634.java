// Stand-in for Minecraft's ClientPlayNetworkHandler (1.21 intermediary class_634): the client's
// side of the play connection.
package net.minecraft;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class class_634 {
    private final class_2535 connection;

    public class_634(class_2535 connection) {
        this.connection = connection;
    }

    public class_2535 connection() {
        return connection;
    }

    public void onCustomPayload(class_8710 payload) {
        ClientPlayNetworking.receive(class_310.method_1551(), payload);
    }
}
