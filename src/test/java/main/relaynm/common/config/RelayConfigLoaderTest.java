/*
 * Checks how the TOML loader merges a mode preset with explicit keys, creates a missing file, and
 * tolerates malformed values.
 */
package main.relaynm.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelayConfigLoaderTest {
    @TempDir
    Path dir;

    @Test
    void modeLineAloneGivesThatModesWholePreset() throws Exception {
        // A file naming only a mode must equal that mode's full preset, not the defaults.
        Path file = Files.writeString(dir.resolve("relay-nm.toml"), "mode = \"unstable_link\"\n");
        assertEquals(RelayConfig.forMode(RelayMode.UNSTABLE_LINK), RelayConfigLoader.loadOrCreate(file));
    }

    @Test
    void overriddenKeysKeepThePresetForTheRest() throws Exception {
        // Only the two listed keys change; every other bulk and flood key and the whole
        // compression section keep the bandwidth_save preset's values.
        Path file = Files.writeString(dir.resolve("relay-nm.toml"),
                "mode = \"bandwidth_save\"\n[bulk]\nmax_packets_per_tick = 5\n[flood]\nenabled = false\n");
        RelayConfig config = RelayConfigLoader.loadOrCreate(file);
        RelayConfig preset = RelayConfig.forMode(RelayMode.BANDWIDTH_SAVE);
        assertEquals(5, config.bulk().maxPacketsPerTick());
        assertEquals(preset.bulk().maxBytesPerTick(), config.bulk().maxBytesPerTick());
        assertEquals(false, config.flood().enabled());
        assertEquals(preset.flood().relayBurst(), config.flood().relayBurst());
        assertEquals(preset.compression(), config.compression());
    }

    @Test
    void missingFileIsCreatedWithDefaultsThatReadBackTheSame() throws Exception {
        // The config directory does not exist yet, so creating the file must also create its
        // parent.
        Path file = dir.resolve("config").resolve("relay-nm.toml");
        assertEquals(RelayConfig.defaults(), RelayConfigLoader.loadOrCreate(file));
        assertTrue(Files.exists(file));
        // The second load reads the file just written, proving the written defaults parse back
        // unchanged.
        assertEquals(RelayConfig.defaults(), RelayConfigLoader.loadOrCreate(file));
    }

    @Test
    void parsingHandlesCommentsQuotesListsBadNumbersAndUnknownModes() {
        // The parse must handle several cases. An unknown mode falls back to vanilla_safe. A word,
        // or a number past int range, keeps the preset value. Underscores in numbers are accepted.
        // A comma inside a quoted list item does not split it, and a trailing comma adds nothing.
        // An unquoted list value keeps the preset. A # inside a quoted string with escaped quotes
        // is text, while one after the string starts a comment.
        RelayConfig config = RelayConfigLoader.parse(String.join("\n",
                "# a comment line",
                "mode = \"turbo\" # no such mode",
                "[bulk]",
                "max_packets_per_tick = lots",
                "max_bytes_per_tick = 4_194_304",
                "max_backlog_bytes = 99999999999",
                "[compat]",
                "bypass_channels = [\"a, b\", \"c\", ]",
                "disable_bulk_governor_if_mod_loaded = somemod",
                "[logging]",
                "trace_connection_id = \"say \\\"#1\\\"\" # tail"));
        RelayConfig preset = RelayConfig.defaults();
        assertEquals(RelayMode.VANILLA_SAFE, config.mode());
        assertEquals(preset.bulk().maxPacketsPerTick(), config.bulk().maxPacketsPerTick());
        assertEquals(4_194_304, config.bulk().maxBytesPerTick());
        assertEquals(preset.bulk().maxBacklogBytes(), config.bulk().maxBacklogBytes());
        assertEquals(List.of("a, b", "c"), config.compat().bypassChannels());
        assertEquals(preset.compat().disableBulkGovernorIfModLoaded(), config.compat().disableBulkGovernorIfModLoaded());
        assertEquals("say \"#1\"", config.logging().traceConnectionId());
        // Even this messy input must come through a serialize and parse round trip unchanged.
        assertEquals(config, RelayConfigLoader.parse(RelayConfigLoader.serialize(config)));
    }
}
