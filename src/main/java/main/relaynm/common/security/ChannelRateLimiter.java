/*
 * Gives each channel two separate token buckets, one for relay packets and one for custom payloads
 * of unknown type, each sized from the flood settings. Each allow call asks its bucket for a
 * single token and returns whether it got one.
 */
package main.relaynm.common.security;

import main.relaynm.common.config.RelayConfig;

public final class ChannelRateLimiter {
    private final TokenBucket relayPackets;
    private final TokenBucket unknownCustomPayloads;

    public ChannelRateLimiter(RelayConfig config) {
        this.relayPackets = new TokenBucket(config.flood().relayPacketsPerSecond(), config.flood().relayBurst());
        this.unknownCustomPayloads = new TokenBucket(
            config.flood().unknownCustomPayloadPacketsPerSecond(),
            config.flood().unknownCustomPayloadBurst()
        );
    }

    public boolean allowRelayPacket() {
        return this.relayPackets.tryConsume(1);
    }

    public boolean allowUnknownCustomPayload() {
        return this.unknownCustomPayloads.tryConsume(1);
    }
}
