/*
 * Client side of the relay handshake: one handshake state is shared by a payload receiver, a join
 * callback and an end-of-tick callback, and all three are registered only once. On join the state
 * is told through onJoin and a hello with the supported version range goes out. After that, each
 * tick asks the state whether to resend the hello or send a heartbeat. An incoming payload that
 * carries a HELLO_ACK acknowledges the state before the generic client handler sees it.
 */
package main.relaynm.v1210;

import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.client.RelayClientHandshakeState;
import main.relaynm.common.payload.RelayOpcodes;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.payload.RelayPayloadHandlers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public final class RelayNet1210Client implements ClientModInitializer {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    /**
     * Static, so one handshake state serves every connection made in the client session; onJoin is
     * called for each new join.
     */
    private static final RelayClientHandshakeState HANDSHAKE = new RelayClientHandshakeState();

    @Override
    public void onInitializeClient() {
        // Stops the receiver and callbacks from being registered twice if the initializer runs
        // again, which would make each hello and heartbeat go out twice.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        // The receiver body is queued with execute onto the client rather than run where the
        // payload arrives.
        ClientPlayNetworking.registerGlobalReceiver(RelayPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            // A HELLO_ACK, alone or inside the server's aggregate reply, updates the handshake
            // state before the generic handler processes the same payload.
            if (payload.unpackAggregate().stream().anyMatch(entry -> entry.opcode() == RelayOpcodes.HELLO_ACK)) {
                HANDSHAKE.onAcknowledge();
            }
            RelayPayloadHandlers.handleClientbound(payload);
        }));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            HANDSHAKE.onJoin();
            ClientPlayNetworking.send(RelayPayload.hello(RelayNmCommon.bootstrap().supportedVersionRange()));
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Only tick the handshake while connected to a server
            if (client.method_1562() == null) {
                return;
            }

            // Any other result from tick sends nothing on this tick.
            switch (HANDSHAKE.tick()) {
                case SEND_HELLO -> ClientPlayNetworking.send(RelayPayload.hello(RelayNmCommon.bootstrap().supportedVersionRange()));
                case SEND_HEARTBEAT -> ClientPlayNetworking.send(RelayPayload.heartbeat());
                default -> {
                }
            }
        });
    }
}
