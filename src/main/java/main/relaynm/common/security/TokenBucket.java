/*
 * Rate limiter whose fractional token count is topped up lazily on each call.
 */
package main.relaynm.common.security;

/**
 * Starts full at burst and refills perSecond tokens a second, never past burst. Synchronized
 * because the network thread and the server thread both draw from it.
 */
public final class TokenBucket {
    private final double perSecond;
    private final double burst;
    private double tokens;
    private long lastRefillNanos = System.nanoTime();

    public TokenBucket(double perSecond, double burst) {
        this.perSecond = perSecond;
        this.burst = burst;
        this.tokens = burst;
    }

    public synchronized boolean tryConsume(int amount) {
        long now = System.nanoTime();
        // Elapsed nanoseconds become seconds times perSecond. At 20 a second, 200 ms adds 4
        // tokens, which a burst of 3 cuts back to 3.
        tokens = Math.min(burst, tokens + (now - lastRefillNanos) / 1_000_000_000.0 * perSecond);
        lastRefillNanos = now;
        // A failed request takes nothing, and one above burst can never succeed.
        if (tokens < amount) {
            return false;
        }
        tokens -= amount;
        return true;
    }
}
