/*
 * Hooks the server-side common packet listener in three places and exposes its keep-alive fields.
 * Outgoing packets may be taken over by the relay runtime, which is given the listener's latency
 * from method_52405. Custom payloads pass a per-listener rate check that ends the connection when
 * it fails. Timeout disconnects may be cancelled by a grace period. The accessor methods let
 * common code read and write the shadowed keep-alive flag and time through
 * ServerCommonPacketListenerAccess.
 */
package main.relaynm.v1210.mixin;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.mixin.access.ServerCommonPacketListenerAccess;

import net.minecraft.class_8609;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_8609.class)
public abstract class ServerCommonPacketListenerImplMixin implements ServerCommonPacketListenerAccess {
    @Shadow protected net.minecraft.class_2535 field_45013;
    @Shadow @Final private static net.minecraft.class_2561 field_45015;
    @Shadow private boolean field_45017;
    @Shadow private long field_45016;

    @Shadow protected abstract void method_53046();
    @Shadow protected abstract void method_53047();
    @Shadow protected abstract int method_52405();

    /**
     * Skipped while the server bypass flag is set, so packets resent from the drain are not queued
     * a second time.
     */
    @Inject(method = "method_52391(Lnet/minecraft/class_2596;Lnet/minecraft/class_7648;)V", at = @At("HEAD"), cancellable = true)
    private void relaynm$queueServerSend(net.minecraft.class_2596<?> packet, net.minecraft.class_7648 sendListener, CallbackInfo ci) {
        if (RelayHooks.serverBypass()) {
            return;
        }

        if (RelayHooks.runtime().shouldQueueServerSend(this, packet, sendListener, this.method_52405())) {
            ci.cancel();
        }
    }

    /**
     * When the rate check returns false, method_10747 is called on the connection with a fixed
     * reason and handling is cancelled, so the payload is never processed.
     */
    @Inject(method = "method_52392", at = @At("HEAD"), cancellable = true)
    private void relaynm$rateLimitCustomPayload(net.minecraft.class_2817 packet, CallbackInfo ci) {
        if (!RelayHooks.handleGenericCustomPayloadRateLimit(this, packet.comp_1647())) {
            this.field_45013.method_10747(net.minecraft.class_2561.method_43470("Custom payload rate limit exceeded"));
            ci.cancel();
        }
    }

    @Inject(method = "method_52396(Lnet/minecraft/class_2561;)V", at = @At("HEAD"), cancellable = true)
    private void relaynm$timeoutGrace(net.minecraft.class_2561 reason, CallbackInfo ci) {
        // Timeout disconnects may be cancelled once if a grace period is still available
        if (reason == field_45015 || String.valueOf(reason).contains("Timed out")) {
            // A reason counts as a timeout if it is the shadowed static text itself or if its
            // string form contains "Timed out". When the grace is granted the disconnect is
            // cancelled. When it is refused the disconnect goes ahead and is recorded with the
            // runtime.
            if (RelayHooks.tryUseTimeoutGrace(this, this, System.currentTimeMillis())) {
                ci.cancel();
            } else {
                RelayHooks.runtime().recordOptimizedDisconnect(this);
            }
        }
    }

    /**
     * The accessors work directly on the shadowed fields, so values set from outside are the same
     * fields the listener's own code reads.
     */
    @Override
    public boolean relaynm$getKeepAlivePending() {
        return this.field_45017;
    }

    @Override
    public long relaynm$getKeepAliveTime() {
        return this.field_45016;
    }

    @Override
    public void relaynm$setKeepAlivePending(boolean value) {
        this.field_45017 = value;
    }

    @Override
    public void relaynm$setKeepAliveTime(long value) {
        this.field_45016 = value;
    }
}
