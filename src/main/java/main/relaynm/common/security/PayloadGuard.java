/*
 * Checks a relay payload's body length against the security limit from the given config.
 */
package main.relaynm.common.security;

import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.payload.RelayPayload;

public final class PayloadGuard {
    private PayloadGuard() {
    }

    /**
     * Rejects a body past security.max_relay_payload_bytes with the same exception the codec
     * throws, so callers handle both alike.
     */
    public static void validate(RelayPayload payload, RelayConfig config) {
        int max = config.security().maxRelayPayloadBytes();
        // The check is strictly greater-than, so a body of exactly max bytes passes, as the tests
        // confirm.
        if (payload.body().length > max) {
            throw new IllegalArgumentException("Relay payload too large: " + payload.body().length);
        }
    }
}
