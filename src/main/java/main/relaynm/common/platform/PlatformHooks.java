/*
 * Every predicate takes a plain Object, so shared code needs no game types. Each predicate answers
 * on its own, so one packet can satisfy several.
 */
package main.relaynm.common.platform;

/**
 * What the shared code needs from one game version: packet families for the classifier, and the
 * connection calls the scheduler makes while draining.
 */
public interface PlatformHooks {
    String platformName();

    boolean isStateTransitionPacket(Object packet);

    boolean isDisconnectPacket(Object packet);

    boolean isKeepAlivePacket(Object packet);

    boolean isTeleportOrCorrectionPacket(Object packet);

    boolean isInventorySyncPacket(Object packet);

    boolean isResourcePackHandshakePacket(Object packet);

    boolean isRelayPayload(Object packet);

    boolean isChunkLikePacket(Object packet);

    boolean isLightUpdatePacket(Object packet);

    /**
     * A drain brackets its sends between beginBatchFlush and endBatchFlush; the 1.21 hooks do all
     * their flushing in endBatchFlush.
     */
    void beginBatchFlush(ConnectionFacade connection);

    void endBatchFlush(ConnectionFacade connection);

    void sendNow(ConnectionFacade connection, Object packet, Object listener, boolean flush);
}
