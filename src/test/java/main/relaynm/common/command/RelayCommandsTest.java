/*
 * Runs /relay commands on the shared test game at a chosen permission level and checks the reply
 * lines.
 */
package main.relaynm.common.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import main.relaynm.TestGame;
import main.relaynm.common.RelayPaths;

import org.junit.jupiter.api.Test;

import standin.Host;

class RelayCommandsTest {
    private final Host host = TestGame.host();

    @Test
    void bareRelayShowsStatusWithTheTrackedConnections() {
        String status = host.run("/relay", 0).get(0);
        assertTrue(status.startsWith("RelayNM status: mode=vanilla_safe, scheduler=true"), status);
        // The player that TestGame joined means at least one connection is tracked, so the count
        // must not be zero.
        assertFalse(status.contains("trackedConnections=0,"), status);
    }

    @Test
    void selfTestSeesThePlayersHandshakeAndCompression() {
        List<String> replies = host.run("/relay test", 0);
        assertTrue(replies.contains("[PASS] relay_peer - handshake observed"), replies.toString());
        assertTrue(replies.contains("[PASS] compression_configured - configured on this connection"), replies.toString());
        // The summary line comes last and counts every check.
        assertEquals("RelayNM self-test: 12/12 checks passed", replies.get(replies.size() - 1));
    }

    @Test
    void connectionsListThePlayersConnectionOnce() {
        List<String> replies = host.run("/relay connections", 2);
        // The id is the listener's class name and hex identity hash. The trailing space stops a
        // longer hash that merely starts the same way from counting.
        String id = "class_3244@" + Integer.toHexString(System.identityHashCode(host.listener)) + " ";
        assertEquals(1, replies.stream().filter(line -> line.startsWith(id)).count(), replies.toString());
        // No line may start with class_3222, so only the listener's connection is listed.
        assertTrue(replies.stream().noneMatch(line -> line.startsWith("class_3222@")), replies.toString());
    }

    @Test
    void reloadShowsTheChangedMode() throws Exception {
        try {
            // Only the mode line is written; reload must pick it up from disk, and status must
            // then show it.
            Files.writeString(RelayPaths.resolveConfigFile(), "mode = \"high_latency\"\n");
            assertEquals(List.of("RelayNM config reloaded. Mode=high_latency"), host.run("/relay reload", 2));
            assertTrue(host.run("/relay status", 0).get(0).startsWith("RelayNM status: mode=high_latency"));
        } finally {
            // The game is shared, so the default config is restored even when an assertion fails.
            TestGame.useDefaults();
        }
    }

    @Test
    void connectionsAndReloadAreRefusedBelowLevelTwo() {
        // Below level two these subcommands are answered as unknown, with no permission message.
        assertTrue(host.run("/relay connections", 1).get(0).startsWith("Unknown or incomplete command"));
        assertTrue(host.run("/relay reload", 1).get(0).startsWith("Unknown or incomplete command"));
    }
}
