/*
 * Binds the shared hooks to 1.21. Packets are sorted by simple class name, and relay payloads by
 * whether the introspector can extract one. The connection calls unwrap the Connection record to
 * reach the game's class_2535. During a drain, each packet goes out through sendNow with the
 * caller's listener and flush flag, and endBatchFlush makes the one call that closes the batch.
 */
package main.relaynm.v1210;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.net.PacketClassifier;
import main.relaynm.common.platform.ConnectionFacade;
import main.relaynm.common.platform.PlatformHooks;
import main.relaynm.common.runtime.RelayPacketIntrospector;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_7648;

/**
 * Sorts packets into the same families, by the same simple-class-name rule, as
 * common.net.PacketClassifier.
 */
public final class PlatformHooks1210 implements PlatformHooks {
    @Override
    public String platformName() {
        return "fabric-1.21";
    }

    @Override
    public boolean isStateTransitionPacket(Object packet) {
        // Each predicate checks its own needles independently, so one packet can satisfy several;
        // which family wins depends on the order in which callers ask.
        return named(packet, "Login", "Configuration", "Respawn");
    }

    @Override
    public boolean isDisconnectPacket(Object packet) {
        return named(packet, "Disconnect");
    }

    @Override
    public boolean isKeepAlivePacket(Object packet) {
        return named(packet, "KeepAlive");
    }

    @Override
    public boolean isTeleportOrCorrectionPacket(Object packet) {
        return named(packet, "Teleport", "SynchronizePlayerPosition");
    }

    @Override
    public boolean isInventorySyncPacket(Object packet) {
        return named(packet, "ContainerSet", "SetSlot", "SetCarriedItem");
    }

    @Override
    public boolean isResourcePackHandshakePacket(Object packet) {
        return named(packet, "ResourcePack");
    }

    @Override
    public boolean isRelayPayload(Object packet) {
        // Unlike the others, this looks inside the packet, so a relay payload counts whatever the
        // packet class is named.
        return RelayPacketIntrospector.tryExtractRelayPayload(packet) != null;
    }

    @Override
    public boolean isChunkLikePacket(Object packet) {
        return named(packet, "Chunk", "MapItemData", "SectionBlocksUpdate");
    }

    @Override
    public boolean isLightUpdatePacket(Object packet) {
        return named(packet, "Light");
    }

    /**
     * Sends carry no flush of their own; the one flush comes at the batch's end.
     */
    @Override
    public void beginBatchFlush(ConnectionFacade connection) {
    }

    /**
     * The cast assumes the facade is this file's Connection record; any other implementation
     * throws ClassCastException here and in sendNow.
     */
    @Override
    public void endBatchFlush(ConnectionFacade connection) {
        ((Connection) connection).connection().method_52915();
    }

    @Override
    public void sendNow(ConnectionFacade connection, Object packet, Object listener, boolean flush) {
        // Past the client send queue: this packet has already been scheduled.
        RelayHooks.withClientBypass(() ->
                ((Connection) connection).connection().method_52906((class_2596<?>) packet, (class_7648) listener, flush));
    }

    private static boolean named(Object packet, String... needles) {
        // A null packet answers false before getClass is reached.
        return packet != null && PacketClassifier.containsAny(packet.getClass().getSimpleName(), needles);
    }

    /**
     * A 1.21 connection as the shared scheduler sees it.
     */
    public record Connection(class_2535 connection) implements ConnectionFacade {
        @Override
        public String connectionId() {
            // Class name plus hex identity hash is readable but not unique, since two live
            // connections can share an identity hash.
            return connection.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(connection));
        }
    }
}
