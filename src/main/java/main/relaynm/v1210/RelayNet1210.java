package main.relaynm.v1210;

import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.payload.RelayPayloadHandlers;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class RelayNet1210 {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private RelayNet1210() {}

    public static void init() {
        // compareAndSet lets only the first call register, even when init runs again or from
        // several threads at once.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        // The type is registered in both directions because replies to client payloads use the
        // same payload type.
        PayloadTypeRegistry.playC2S().register(RelayPayload.TYPE, RelayPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(RelayPayload.TYPE, RelayPayload.STREAM_CODEC);

        // The handler body is queued with execute onto the server. The connection is keyed by the
        // player's play listener, as the mixins key it. Replies are sent back to the player who
        // sent the payload.
        ServerPlayNetworking.registerGlobalReceiver(RelayPayload.TYPE, (payload, context) -> context.server().execute(() ->
            RelayPayloadHandlers.handleServerbound(
                context.player().field_13987,
                payload,
                context.player().method_5477().getString(),
                reply -> ServerPlayNetworking.send(context.player(), reply)
            )
        ));
    }
}
