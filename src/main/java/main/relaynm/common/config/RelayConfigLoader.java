/*
 * Loads the relay config from a small TOML-like text file and writes it back in the same format.
 * loadOrCreate writes the VANILLA_SAFE preset when the file is missing and otherwise hands the
 * text to parse. parse flattens section headers into dotted keys and reads mode first. It then
 * builds that mode's preset and takes each field from the file when it is present and readable, or
 * from the preset otherwise. serialize writes each value under a key that parse reads back.
 */
package main.relaynm.common.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.relaynm.common.RelayNmCommon;

public final class RelayConfigLoader {
    /**
     * Only static methods; the private constructor keeps the class from being instantiated.
     */
    private RelayConfigLoader() {
    }

    /**
     * Any exception is logged and replaced by the defaults, whether it comes from creating
     * directories, reading or writing the file, or parsing; in that case the file on disk is not
     * rewritten.
     */
    public static RelayConfig loadOrCreate(Path path) {
        try {
            // Creates missing parent directories and does nothing when they already exist, so the
            // write below has a folder to land in.
            Files.createDirectories(path.getParent());
            if (Files.notExists(path)) {
                RelayConfig defaults = RelayConfig.defaults();
                // Writing the serialized defaults means the next start takes the read-and-parse
                // branch, and the user gets every key to edit.
                Files.writeString(path, serialize(defaults), StandardCharsets.UTF_8);
                RelayNmCommon.LOGGER.info("[RelayNM] Created default config at {}", path.toAbsolutePath());
                return defaults;
            }

            String raw = Files.readString(path, StandardCharsets.UTF_8);
            return parse(raw);
        } catch (Exception e) {
            RelayNmCommon.LOGGER.error("[RelayNM] Failed to load config, falling back to defaults.", e);
            return RelayConfig.defaults();
        }
    }

    public static RelayConfig parse(String text) {
        // The map holds raw value text with quotes kept; each getter below unquotes and converts
        // its own entry.
        Map<String, String> values = parseTomlLike(text);
        // Mode is read before anything else because its preset supplies the fallback for every
        // other key: a file that selects STRICT_HARDENING but sets nothing else yields
        // bulk.max_packets_per_tick 20 and security.max_relay_payload_bytes 262144.
        RelayMode mode = RelayMode.fromId(getString(values, "mode", "vanilla_safe"));
        RelayConfig base = RelayConfig.forMode(mode);

        // modId and modName always come from the preset, so they cannot be changed through the
        // file, and serialize never writes them.
        return new RelayConfig(
                base.modId(),
                base.modName(),
                getInt(values, "schema_version", base.schemaVersion()),
                mode,
                new RelayConfig.Scheduler(
                        getBoolean(values, "scheduler.enabled", base.scheduler().enabled()),
                        getBoolean(values, "scheduler.client_enabled", base.scheduler().clientEnabled()),
                        getBoolean(values, "scheduler.server_enabled", base.scheduler().serverEnabled()),
                        getBoolean(values, "scheduler.same_tick_flush_coalescing", base.scheduler().sameTickFlushCoalescing()),
                        getBoolean(values, "scheduler.strict_order_barriers", base.scheduler().strictOrderBarriers())
                ),
                new RelayConfig.Bulk(
                        getBoolean(values, "bulk.enabled", base.bulk().enabled()),
                        getInt(values, "bulk.max_packets_per_tick", base.bulk().maxPacketsPerTick()),
                        getInt(values, "bulk.max_bytes_per_tick", base.bulk().maxBytesPerTick()),
                        getInt(values, "bulk.max_backlog_bytes", base.bulk().maxBacklogBytes()),
                        getBoolean(values, "bulk.defer_chunk_packets", base.bulk().deferChunkPackets()),
                        getBoolean(values, "bulk.drop_stale_chunks", base.bulk().dropStaleChunks()),
                        getInt(values, "bulk.drop_stale_after_ticks", base.bulk().dropStaleAfterTicks())
                ),
                new RelayConfig.Compression(
                        getBoolean(values, "compression.enabled", base.compression().enabled()),
                        getInt(values, "compression.login_threshold", base.compression().loginThreshold()),
                        getBoolean(values, "compression.reject_bad_packets", base.compression().rejectBadPackets()),
                        new RelayConfig.Compression.CustomPayload(
                                getBoolean(values, "compression.custom_payload.enabled", base.compression().customPayload().enabled()),
                                getInt(values, "compression.custom_payload.threshold", base.compression().customPayload().threshold()),
                                getInt(values, "compression.custom_payload.level", base.compression().customPayload().level())
                        )
                ),
                new RelayConfig.Timeouts(
                        getBoolean(values, "timeouts.enabled", base.timeouts().enabled()),
                        getInt(values, "timeouts.extra_keepalive_grace_ms", base.timeouts().extraKeepaliveGraceMs()),
                        getInt(values, "timeouts.max_consecutive_misses", base.timeouts().maxConsecutiveMisses())
                ),
                new RelayConfig.Flood(
                        getBoolean(values, "flood.enabled", base.flood().enabled()),
                        getInt(values, "flood.unknown_custom_payload_packets_per_sec", base.flood().unknownCustomPayloadPacketsPerSecond()),
                        getInt(values, "flood.unknown_custom_payload_burst", base.flood().unknownCustomPayloadBurst()),
                        getInt(values, "flood.relay_packets_per_sec", base.flood().relayPacketsPerSecond()),
                        getInt(values, "flood.relay_burst", base.flood().relayBurst()),
                        getBoolean(values, "flood.disconnect_on_repeat", base.flood().disconnectOnRepeat())
                ),
                new RelayConfig.Security(
                        getInt(values, "security.max_relay_payload_bytes", base.security().maxRelayPayloadBytes()),
                        getBoolean(values, "security.disconnect_on_malformed_relay_payload", base.security().disconnectOnMalformedRelayPayload()),
                        getBoolean(values, "security.trust_proxy", base.security().trustProxy())
                ),
                new RelayConfig.Compat(
                        getStringList(values, "compat.bypass_channels", base.compat().bypassChannels()),
                        getStringList(values, "compat.disable_bulk_governor_if_mod_loaded", base.compat().disableBulkGovernorIfModLoaded())
                ),
                new RelayConfig.Logging(
                        getBoolean(values, "logging.summary_on_disconnect", base.logging().summaryOnDisconnect()),
                        getBoolean(values, "logging.trace_packets", base.logging().tracePackets()),
                        getString(values, "logging.trace_connection_id", base.logging().traceConnectionId())
                )
        );
    }

    /**
     * Top-level keys are written before the first section header because parseTomlLike prefixes
     * every key after a header with that section. Moving schema_version below [scheduler] would
     * make it read back as scheduler.schema_version and fall back to the preset.
     */
    public static String serialize(RelayConfig config) {
        StringBuilder out = new StringBuilder();

        out.append("schema_version = ").append(config.schemaVersion()).append('\n');
        // Only string values are quoted; booleans print as true or false and ints print without
        // underscores, and the getters accept both forms.
        out.append("mode = \"").append(config.mode().id()).append("\"\n\n");

        out.append("[scheduler]\n");
        out.append("enabled = ").append(config.scheduler().enabled()).append('\n');
        out.append("client_enabled = ").append(config.scheduler().clientEnabled()).append('\n');
        out.append("server_enabled = ").append(config.scheduler().serverEnabled()).append('\n');
        out.append("same_tick_flush_coalescing = ").append(config.scheduler().sameTickFlushCoalescing()).append('\n');
        out.append("strict_order_barriers = ").append(config.scheduler().strictOrderBarriers()).append("\n\n");

        out.append("[bulk]\n");
        out.append("enabled = ").append(config.bulk().enabled()).append('\n');
        out.append("max_packets_per_tick = ").append(config.bulk().maxPacketsPerTick()).append('\n');
        out.append("max_bytes_per_tick = ").append(config.bulk().maxBytesPerTick()).append('\n');
        out.append("max_backlog_bytes = ").append(config.bulk().maxBacklogBytes()).append('\n');
        out.append("defer_chunk_packets = ").append(config.bulk().deferChunkPackets()).append('\n');
        out.append("drop_stale_chunks = ").append(config.bulk().dropStaleChunks()).append('\n');
        out.append("drop_stale_after_ticks = ").append(config.bulk().dropStaleAfterTicks()).append("\n\n");

        out.append("[compression]\n");
        out.append("enabled = ").append(config.compression().enabled()).append('\n');
        out.append("login_threshold = ").append(config.compression().loginThreshold()).append('\n');
        out.append("reject_bad_packets = ").append(config.compression().rejectBadPackets()).append("\n\n");

        // The dotted header flattens to the prefix compression.custom_payload, which matches the
        // keys parse reads for the nested record.
        out.append("[compression.custom_payload]\n");
        out.append("enabled = ").append(config.compression().customPayload().enabled()).append('\n');
        out.append("threshold = ").append(config.compression().customPayload().threshold()).append('\n');
        out.append("level = ").append(config.compression().customPayload().level()).append("\n\n");

        out.append("[timeouts]\n");
        out.append("enabled = ").append(config.timeouts().enabled()).append('\n');
        out.append("extra_keepalive_grace_ms = ").append(config.timeouts().extraKeepaliveGraceMs()).append('\n');
        out.append("max_consecutive_misses = ").append(config.timeouts().maxConsecutiveMisses()).append("\n\n");

        out.append("[flood]\n");
        out.append("enabled = ").append(config.flood().enabled()).append('\n');
        out.append("unknown_custom_payload_packets_per_sec = ").append(config.flood().unknownCustomPayloadPacketsPerSecond()).append('\n');
        out.append("unknown_custom_payload_burst = ").append(config.flood().unknownCustomPayloadBurst()).append('\n');
        out.append("relay_packets_per_sec = ").append(config.flood().relayPacketsPerSecond()).append('\n');
        out.append("relay_burst = ").append(config.flood().relayBurst()).append('\n');
        out.append("disconnect_on_repeat = ").append(config.flood().disconnectOnRepeat()).append("\n\n");

        out.append("[security]\n");
        out.append("max_relay_payload_bytes = ").append(config.security().maxRelayPayloadBytes()).append('\n');
        out.append("disconnect_on_malformed_relay_payload = ").append(config.security().disconnectOnMalformedRelayPayload()).append('\n');
        out.append("trust_proxy = ").append(config.security().trustProxy()).append("\n\n");

        out.append("[compat]\n");
        out.append("bypass_channels = ").append(formatStringList(config.compat().bypassChannels())).append('\n');
        out.append("disable_bulk_governor_if_mod_loaded = ").append(formatStringList(config.compat().disableBulkGovernorIfModLoaded())).append("\n\n");

        out.append("[logging]\n");
        out.append("summary_on_disconnect = ").append(config.logging().summaryOnDisconnect()).append('\n');
        out.append("trace_packets = ").append(config.logging().tracePackets()).append('\n');
        // The id is escaped so an embedded double quote is written as backslash-quote, which
        // unquote turns back into a plain quote.
        out.append("trace_connection_id = \"").append(escape(config.logging().traceConnectionId())).append("\"\n");

        return out.toString();
    }

    // Flattens "[section]" headers into dotted keys, e.g. "enabled" under [bulk] becomes "bulk.enabled".
    private static Map<String, String> parseTomlLike(String text) {
        // Insertion order is kept, and a key that appears twice keeps the value from its last
        // line, since put replaces earlier entries.
        Map<String, String> values = new LinkedHashMap<>();
        String currentSection = "";

        // The \R pattern matches any line break, so files with Windows or Unix line endings split
        // the same way.
        for (String rawLine : text.split("\\R")) {
            String line = stripComment(rawLine).trim();
            if (line.isEmpty()) {
                continue;
            }

            // A header must fill the whole trimmed line; key = [...] lines start with a key, so
            // array values are not mistaken for headers. The section stays in effect until the
            // next header.
            if (line.startsWith("[") && line.endsWith("]")) {
                currentSection = line.substring(1, line.length() - 1).trim();
                continue;
            }

            // Non-blank lines without '=' are skipped silently instead of failing the load.
            int equalsIndex = line.indexOf('=');
            if (equalsIndex < 0) {
                continue;
            }

            // Splitting at the first '=' keeps any later '=' inside the value, and a key that
            // comes before any header stays unprefixed.
            String key = line.substring(0, equalsIndex).trim();
            String value = line.substring(equalsIndex + 1).trim();
            String fullKey = currentSection.isEmpty() ? key : currentSection + "." + key;
            values.put(fullKey, value);
        }

        return values;
    }

    /**
     * Cuts the line at the first # outside double quotes, so trace_connection_id = "a#b" # note
     * keeps "a#b". A quote preceded by a backslash does not toggle the in-string state.
     */
    private static String stripComment(String rawLine) {
        boolean inString = false;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rawLine.length(); i++) {
            char c = rawLine.charAt(i);
            if (c == '"' && (i == 0 || rawLine.charAt(i - 1) != '\\')) {
                inString = !inString;
            }
            if (c == '#' && !inString) {
                break;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static boolean getBoolean(Map<String, String> values, String key, boolean fallback) {
        String raw = values.get(key);
        if (raw == null) {
            return fallback;
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other present
        // value, such as yes or 1, gives false rather than the fallback.
        return Boolean.parseBoolean(unquote(raw));
    }

    private static int getInt(Map<String, String> values, String key, int fallback) {
        String raw = values.get(key);
        if (raw == null) {
            return fallback;
        }
        try {
            // Underscores are removed, so 4_194_304 reads as 4194304. Quoted numbers are accepted,
            // and text that is not a number or lies outside int range returns the fallback.
            return Integer.parseInt(unquote(raw).replace("_", ""));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String getString(Map<String, String> values, String key, String fallback) {
        String raw = values.get(key);
        // A bare, unquoted value is returned as written after trimming.
        return raw == null ? fallback : unquote(raw);
    }

    /**
     * The whole list must sit on one line between [ and ], since parseTomlLike stores one line per
     * key. Any other shape falls back to the preset list, and [] gives an empty list.
     */
    private static List<String> getStringList(Map<String, String> values, String key, List<String> fallback) {
        String raw = values.get(key);
        if (raw == null) {
            return fallback;
        }

        String trimmed = raw.trim();
        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
            return fallback;
        }

        String inner = trimmed.substring(1, trimmed.length() - 1).trim();
        if (inner.isEmpty()) {
            return List.of();
        }

        List<String> result = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean inString = false;
        // Commas split items only outside quotes, so ["a", "b,c", ] gives a and b,c, and the empty
        // part after the trailing comma is skipped.
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '"' && (i == 0 || inner.charAt(i - 1) != '\\')) {
                inString = !inString;
                // Quote characters stay in the token so that unquote can strip them once the item
                // ends.
                token.append(c);
                continue;
            }
            if (c == ',' && !inString) {
                String part = token.toString().trim();
                if (!part.isEmpty()) {
                    result.add(unquote(part));
                }
                token.setLength(0);
                continue;
            }
            token.append(c);
        }
        // The last item has no trailing comma, so it is flushed after the loop.
        if (token.length() > 0) {
            String part = token.toString().trim();
            if (!part.isEmpty()) {
                result.add(unquote(part));
            }
        }
        // The returned list is unmodifiable, like the List.of fallbacks.
        return List.copyOf(result);
    }

    private static String formatStringList(List<String> values) {
        // Both null and empty write [], which getStringList reads back as an empty list.
        if (values == null || values.isEmpty()) {
            return "[]";
        }

        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append('"').append(escape(values.get(i))).append('"');
        }
        out.append(']');
        return out.toString();
    }

    private static String unquote(String raw) {
        String value = raw.trim();
        // The length check keeps a lone " from being stripped to nothing, since that single
        // character both starts and ends with a quote.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            value = value.substring(1, value.length() - 1);
        }
        // Every backslash-quote becomes a plain quote, even in unquoted values; this reverses
        // escape.
        return value.replace("\\\"", "\"");
    }

    private static String escape(String raw) {
        return raw.replace("\"", "\\\"");
    }
}
