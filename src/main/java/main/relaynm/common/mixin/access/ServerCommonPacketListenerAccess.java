/*
 * Two getter and setter pairs let shared code read and overwrite the listener's pending keep-alive
 * flag and its stored time.
 */
package main.relaynm.common.mixin.access;

/**
 * The keep-alive state of a server listener, implemented on it by its mixin.
 */
public interface ServerCommonPacketListenerAccess {
    boolean relaynm$getKeepAlivePending();

    long relaynm$getKeepAliveTime();

    void relaynm$setKeepAlivePending(boolean value);

    void relaynm$setKeepAliveTime(long value);
}
