package main.relaynm.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelayConfigLoaderTest {
    @TempDir
    Path dir;

    @Test
    void modeLineAloneGivesThatModesWholePreset() throws Exception {
        Path file = Files.writeString(dir.resolve("relay-nm.toml"), "mode = \"unstable_link\"\n");
        assertEquals(RelayConfig.forMode(RelayMode.UNSTABLE_LINK), RelayConfigLoader.loadOrCreate(file));
    }

    @Test
    void overriddenKeysKeepThePresetForTheRest() throws Exception {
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
        Path file = dir.resolve("config").resolve("relay-nm.toml");
        assertEquals(RelayConfig.defaults(), RelayConfigLoader.loadOrCreate(file));
        assertTrue(Files.exists(file));
        assertEquals(RelayConfig.defaults(), RelayConfigLoader.loadOrCreate(file));
    }
}
