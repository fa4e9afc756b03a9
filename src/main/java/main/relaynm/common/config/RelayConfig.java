/*
 * Holds every relay setting as one immutable record built from nested records, one per section of
 * the config file. forMode builds a preset for a RelayMode. The bulk, compression, timeout, flood
 * and security values depend on the mode, while the scheduler, compat and logging sections are the
 * same for every mode. defaults is the VANILLA_SAFE preset. RelayConfigLoader uses the preset for
 * the chosen mode as the fallback for each key missing from the file.
 */
package main.relaynm.common.config;

import java.util.List;

public record RelayConfig(
        String modId,
        String modName,
        int schemaVersion,
        RelayMode mode,
        Scheduler scheduler,
        Bulk bulk,
        Compression compression,
        Timeouts timeouts,
        Flood flood,
        Security security,
        Compat compat,
        Logging logging
) {
    public static RelayConfig defaults() {
        // Both the config file written on first start and any load failure resolve to this preset.
        return forMode(RelayMode.VANILLA_SAFE);
    }

    public static RelayConfig forMode(RelayMode mode) {
        Scheduler scheduler = new Scheduler(true, true, true, true, true);
        // This switch has no default arm, so it must list all five modes, and adding a RelayMode
        // constant stops it compiling until a case is added here; the later switches send unlisted
        // modes to their default arm instead.
        Bulk bulk = switch (mode) {
            // Arguments follow the Bulk component order, so VANILLA_SAFE allows 32 packets and
            // 262,144 bytes per tick. Every mode shares a 4,194,304-byte backlog cap, and only
            // UNSTABLE_LINK and BANDWIDTH_SAVE turn on dropStaleChunks.
            case VANILLA_SAFE -> new Bulk(true, 32, 262_144, 4_194_304, true, false, 10);
            case HIGH_LATENCY -> new Bulk(true, 24, 196_608, 4_194_304, true, false, 12);
            case UNSTABLE_LINK -> new Bulk(true, 16, 131_072, 4_194_304, true, true, 12);
            case BANDWIDTH_SAVE -> new Bulk(true, 14, 98_304, 4_194_304, true, true, 10);
            case STRICT_HARDENING -> new Bulk(true, 20, 163_840, 4_194_304, true, false, 10);
        };
        Compression compression = switch (mode) {
            case BANDWIDTH_SAVE -> new Compression(true, 128, true, new Compression.CustomPayload(true, 256, 3));
            case UNSTABLE_LINK -> new Compression(true, 192, true, new Compression.CustomPayload(true, 320, 2));
            case STRICT_HARDENING -> new Compression(true, 256, true, new Compression.CustomPayload(true, 512, 1));
            default -> new Compression(true, 256, true, new Compression.CustomPayload(true, 384, 1));
        };
        Timeouts timeouts = switch (mode) {
            case HIGH_LATENCY -> new Timeouts(true, 15_000, 1);
            case UNSTABLE_LINK -> new Timeouts(true, 20_000, 2);
            case STRICT_HARDENING -> new Timeouts(true, 8_000, 1);
            default -> new Timeouts(true, 10_000, 1);
        };
        Flood flood = switch (mode) {
            // In each preset the burst is twice the per-second rate, e.g. 35 and 70 here, and 70
            // and 140 for the relay pair.
            case BANDWIDTH_SAVE -> new Flood(true, 35, 70, 70, 140, true);
            case STRICT_HARDENING -> new Flood(true, 30, 60, 60, 120, true);
            default -> new Flood(true, 40, 80, 80, 160, true);
        };
        Security security = switch (mode) {
            // 256 * 1024 is 262,144 bytes, half of the 524,288 used by every other mode.
            case STRICT_HARDENING -> new Security(256 * 1024, true, false);
            default -> new Security(512 * 1024, true, false);
        };
        // Both lists are immutable; bypassChannels starts empty and the second list holds one mod
        // id.
        Compat compat = new Compat(List.of(), List.of("viafabricplus"));
        Logging logging = new Logging(true, false, "");

        // modId and modName are fixed literals, and the loader copies them from this preset rather
        // than reading them from the file; schemaVersion starts at 1.
        return new RelayConfig(
                "relay-nm",
                "Relay - Network Manager",
                1,
                mode,
                scheduler,
                bulk,
                compression,
                timeouts,
                flood,
                security,
                compat,
                logging
        );
    }

    public record Scheduler(
            boolean enabled,
            boolean clientEnabled,
            boolean serverEnabled,
            boolean sameTickFlushCoalescing,
            boolean strictOrderBarriers
    ) {
    }

    public record Bulk(
            boolean enabled,
            int maxPacketsPerTick,
            int maxBytesPerTick,
            int maxBacklogBytes,
            boolean deferChunkPackets,
            boolean dropStaleChunks,
            int dropStaleAfterTicks
    ) {
    }

    public record Compression(
            boolean enabled,
            int loginThreshold,
            boolean rejectBadPackets,
            CustomPayload customPayload
    ) {
        public record CustomPayload(
                boolean enabled,
                int threshold,
                int level
        ) {
        }
    }

    public record Timeouts(
            boolean enabled,
            int extraKeepaliveGraceMs,
            int maxConsecutiveMisses
    ) {
    }

    public record Flood(
            boolean enabled,
            int unknownCustomPayloadPacketsPerSecond,
            int unknownCustomPayloadBurst,
            int relayPacketsPerSecond,
            int relayBurst,
            boolean disconnectOnRepeat
    ) {
    }

    public record Security(
            int maxRelayPayloadBytes,
            boolean disconnectOnMalformedRelayPayload,
            boolean trustProxy
    ) {
    }

    public record Compat(
            List<String> bypassChannels,
            List<String> disableBulkGovernorIfModLoaded
    ) {
    }

    public record Logging(
            boolean summaryOnDisconnect,
            boolean tracePackets,
            String traceConnectionId
    ) {
    }
}
