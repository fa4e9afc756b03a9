/*
 * Checks what the entrypoints do when the test game starts. The config file they write parses back
 * to the defaults, and the status command names the Fabric 1.21 platform. The mixins also keep a
 * chunk packet sent through a play listener off its connection until that listener ticks.
 */
package main.relaynm.v1210;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import main.relaynm.TestGame;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.config.RelayConfigLoader;

import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void entrypointsWriteTheDefaultConfigAndStatusNamesThePlatform() throws Exception {
        // The host is started first, and the file read below is the one the entrypoints wrote.
        List<String> replies = TestGame.host().run("/relay status", 0);
        assertEquals(RelayConfig.defaults(), RelayConfigLoader.parse(Files.readString(Path.of("config", "relay-nm.toml"))));
        assertTrue(replies.get(0).endsWith("platform=fabric-1.21"), replies.toString());
    }

    @Test
    void mixinsHoldAChunkPacketUntilTheListenerTick() {
        // Only starts the game; the listener and connection below are built directly.
        TestGame.host();
        class_2535 connection = new class_2535();
        class_3244 listener = new class_3244(new MinecraftServer(), connection, new class_3222("Chunky"), new class_8792());
        TestGame.ClientboundLevelChunkWithLightPacket chunk = new TestGame.ClientboundLevelChunkWithLightPacket(1);

        listener.method_52391(chunk, null);
        // A connection tick before the listener tick still releases nothing.
        connection.method_10754();
        assertTrue(connection.sent().isEmpty());

        listener.method_18784();
        // In a client the integrated server's connection holds its sends for its own tick too.
        connection.method_10754();
        assertEquals(List.of(chunk), connection.sent());
    }
}
