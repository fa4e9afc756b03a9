/*
 * Resolves relay-nm.toml inside the Fabric loader's config directory, rebuilding the path on every
 * call.
 */
package main.relaynm.common;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class RelayPaths {
    private RelayPaths() {
    }

    public static Path resolveConfigFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("relay-nm.toml");
    }
}
