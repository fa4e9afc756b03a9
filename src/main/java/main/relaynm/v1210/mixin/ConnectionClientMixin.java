/*
 * Lets the relay runtime hold back outgoing client packets per connection and send them later. The
 * head hook on method_52906 cancels a send whenever the runtime chooses to queue it. The tail hook
 * on method_10754 drains that connection's queue and resends each packet with the bypass flag set,
 * so the head hook passes it instead of queueing it again.
 */
package main.relaynm.v1210.mixin;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.runtime.RelayRuntime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_2535.class)
public abstract class ConnectionClientMixin {
    @Inject(method = "method_52906(Lnet/minecraft/class_2596;Lnet/minecraft/class_7648;Z)V", at = @At("HEAD"), cancellable = true)
    private void relaynm$queueClientSend(net.minecraft.class_2596<?> packet, net.minecraft.class_7648 sendListener, boolean flush, CallbackInfo ci) {
        if (RelayHooks.clientBypass()) {
            return;
        }

        if (RelayHooks.runtime().shouldQueueClientSend(this, packet, flush)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_10754", at = @At("TAIL"))
    private void relaynm$flushClientQueue(CallbackInfo ci) {
        net.minecraft.class_2535 self = (net.minecraft.class_2535) (Object) this;
        RelayHooks.runtime().drainClient(self, new RelayRuntime.ClientDrainAdapter() {
            // The listener handed over by the runtime is dropped: each drained packet goes out
            // with a null listener and no flush, and flushing is left to flush().
            @Override
            public void send(Object packet, Object ignoredListener) {
                // Bypass the queueing hook so drained packets go straight out
                RelayHooks.withClientBypass(() -> self.method_52906((net.minecraft.class_2596<?>) packet, null, false));
            }

            @Override
            public void flush() {
                self.method_52915();
            }
        });
    }
}
