/*
 * Starts the shared core before the relay channel, passing the supported version range and a new
 * set of 1.21 hooks.
 */
package main.relaynm.v1210;

import main.relaynm.common.RelayNmCommon;

import net.fabricmc.api.ModInitializer;

/**
 * The main entrypoint on 1.21: the shared bootstrap with this version's hooks, then the relay
 * channel.
 */
public final class RelayNm1210 implements ModInitializer {
    public static final String SUPPORTED_RANGE = "~1.21";

    @Override
    public void onInitialize() {
        RelayNmCommon.init(SUPPORTED_RANGE, new PlatformHooks1210());
        RelayNet1210.init();
    }
}
