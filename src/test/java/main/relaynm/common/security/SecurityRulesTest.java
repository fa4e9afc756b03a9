/*
 * Checks the token bucket's refill timing and the payload guard's limit under the strict_hardening
 * preset.
 */
package main.relaynm.common.security;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.config.RelayMode;
import main.relaynm.common.payload.RelayPayload;

import org.junit.jupiter.api.Test;

class SecurityRulesTest {
    @Test
    void tokenBucketStartsFullAtBurstAndRefillsOverTime() throws Exception {
        TokenBucket bucket = new TokenBucket(20, 3);
        assertTrue(bucket.tryConsume(1));
        assertTrue(bucket.tryConsume(2));
        // The bucket started with 3, so after taking 1 and then 2 it is empty.
        assertFalse(bucket.tryConsume(1));
        Thread.sleep(200);
        // 200 ms at 20 a second refills 4 tokens, capped at the burst of 3, all of which can be
        // taken.
        assertTrue(bucket.tryConsume(3));
        assertFalse(bucket.tryConsume(1), "refill stops at burst");
    }

    @Test
    void payloadGuardRejectsBodiesPastTheLimit() {
        RelayConfig strict = RelayConfig.forMode(RelayMode.STRICT_HARDENING);
        int max = strict.security().maxRelayPayloadBytes();
        // A body exactly at the limit passes; one byte more throws.
        assertDoesNotThrow(() -> PayloadGuard.validate(new RelayPayload(1, 3, new byte[max]), strict));
        assertThrows(IllegalArgumentException.class, () -> PayloadGuard.validate(new RelayPayload(1, 3, new byte[max + 1]), strict));
    }
}
