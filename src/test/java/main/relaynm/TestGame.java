/*
 * Test helper holding one lazily started game host. It also has helpers that swap the config file,
 * and record types named like game packets.
 */
package main.relaynm;

import java.io.IOException;
import java.nio.file.Files;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.RelayPaths;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.config.RelayConfigLoader;

import net.minecraft.class_2596;
import standin.Host;

/**
 * The one game the tests share: the mod starts once a process, as in the game. A test that
 * changes the config puts the defaults back when it ends.
 */
public final class TestGame {
    private static Host host;

    private TestGame() {
    }

    /**
     * Synchronized so that parallel tests still build a single host; the first call joins a player
     * and runs 20 ticks before any test uses it.
     */
    public static synchronized Host host() {
        if (host == null) {
            host = new Host();
            host.join("Player");
            host.tick(20);
        }
        return host;
    }

    public static void useConfig(String toml) throws IOException {
        // Calling host() first means the shared game exists before the file is written and
        // reloadConfig reads it back.
        host();
        Files.writeString(RelayPaths.resolveConfigFile(), toml);
        RelayNmCommon.reloadConfig();
    }

    public static void useDefaults() throws IOException {
        // The defaults are serialized and then reparsed, so the reset goes through the same path
        // as any test config.
        useConfig(RelayConfigLoader.serialize(RelayConfig.defaults()));
    }

    /**
     * Game packets, named as the game names them: the mod sorts packets by simple class name.
     */
    public record ClientboundLevelChunkWithLightPacket(int id) implements class_2596<Object> {
    }

    public record ClientboundKeepAlivePacket(long id) implements class_2596<Object> {
    }

    public record ClientboundSetTimePacket(long time) implements class_2596<Object> {
    }
}
