/*
 * Five preset modes, each stored in the config file as its lower-case constant name and read back
 * through fromId.
 */
package main.relaynm.common.config;

import java.util.Locale;

public enum RelayMode {
    VANILLA_SAFE,
    HIGH_LATENCY,
    UNSTABLE_LINK,
    BANDWIDTH_SAVE,
    STRICT_HARDENING;

    /**
     * The lower-case name, as the config file holds it.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * An id that names no mode gives VANILLA_SAFE, the same preset a new file gets.
     */
    public static RelayMode fromId(String id) {
        // Matching is exact and case-sensitive, so "HIGH_LATENCY" or a null id matches nothing and
        // falls through.
        for (RelayMode mode : values()) {
            if (mode.id().equals(id)) {
                return mode;
            }
        }
        return VANILLA_SAFE;
    }
}
