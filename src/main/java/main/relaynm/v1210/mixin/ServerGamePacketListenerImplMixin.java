/*
 * Attaches the relay hooks to the play-phase listener. The constructor injection applies the
 * compression policy to the connection once the listener exists. A hook at the end of method_18784
 * drains the runtime's server-side queue for this listener. It wraps the resent packets between
 * method_53046 and method_53047 and reports latency from method_52405.
 */
package main.relaynm.v1210.mixin;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.runtime.RelayRuntime;

import net.minecraft.class_3244;
import net.minecraft.class_8609;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin extends class_8609 {
    /**
     * Exists only because the mixin extends class_8609, whose constructor needs these arguments;
     * the mixin class itself is never instantiated.
     */
    protected ServerGamePacketListenerImplMixin(MinecraftServer server, net.minecraft.class_2535 connection, class_8792 cookie) {
        super(server, connection, cookie);
    }

    /**
     * Each play connection gets the compression policy once its listener exists, keyed by the
     * listener as the other hooks are.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void relaynm$applyCompression(CallbackInfo ci) {
        RelayHooks.maybeApplyCompression(this, this.field_45013);
    }

    @Inject(method = "method_18784", at = @At("TAIL"))
    private void relaynm$drainQueues(CallbackInfo ci) {
        class_3244 self = (class_3244) (Object) this;
        // Each adapter method forwards through the outer mixin instance, which at run time is the
        // listener itself, so the runtime can reach these protected inherited members.
        RelayHooks.runtime().drainServer(self, new RelayRuntime.ServerDrainAdapter() {
            @Override
            public void beginBatch() {
                ServerGamePacketListenerImplMixin.this.method_53046();
            }

            @Override
            public void send(Object packet, Object listener) {
                // Bypass the queueing hook so drained packets go straight out
                RelayHooks.withServerBypass(() -> self.method_52391((net.minecraft.class_2596<?>) packet, (net.minecraft.class_7648) listener));
            }

            @Override
            public void endBatch() {
                ServerGamePacketListenerImplMixin.this.method_53047();
            }

            @Override
            public int latencyMs() {
                return ServerGamePacketListenerImplMixin.this.method_52405();
            }
        });
    }
}
