/*
 * Holds the process-wide shared state. The first init call loads or creates the config file,
 * builds a RelayRuntime with its shutdown hook and a ChannelRateLimiter from that config,
 * publishes them together in a RelayBootstrap, registers the commands and logs the active
 * settings. Other code reaches that state through bootstrap(), which throws until init has
 * published it. reloadConfig re-reads the same file and swaps the config and limiter in place,
 * while the runtime and platform hooks stay the same objects for the life of the process.
 */
package main.relaynm.common;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.command.RelayCommands;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.config.RelayConfigLoader;
import main.relaynm.common.platform.PlatformHooks;
import main.relaynm.common.runtime.RelayRuntime;
import main.relaynm.common.security.ChannelRateLimiter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common bootstrap for loader/runtime-agnostic shared Relay NM state.
 */
public final class RelayNmCommon {
    public static final String MOD_ID = "relay-nm";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Guards init so that only the first call does the work; it flips before loading starts, so
     * later or concurrent calls return at once.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    /**
     * Null until init finishes building it; volatile so that a thread calling bootstrap() sees the
     * fully built object.
     */
    private static volatile RelayBootstrap bootstrap;

    private RelayNmCommon() {
    }

    /**
     * Initialises without platform hooks, so platformHooks() returns null and callers must handle
     * that.
     */
    public static void init(String supportedRange) {
        init(supportedRange, null);
    }

    public static void init(String supportedRange, PlatformHooks platformHooks) {
        Objects.requireNonNull(supportedRange, "supportedRange");
        // compareAndSet lets exactly one caller pass; a later call with a different range or
        // different hooks is logged and dropped, not applied.
        if (!INITIALIZED.compareAndSet(false, true)) {
            LOGGER.debug("[RelayNM] duplicate init ignored");
            return;
        }

        Path configPath = RelayPaths.resolveConfigFile();
        RelayConfig config = RelayConfigLoader.loadOrCreate(configPath);
        RelayRuntime runtime = new RelayRuntime(config);
        runtime.installShutdownHook();

        bootstrap = new RelayBootstrap(
                supportedRange,
                config,
                runtime,
                new ChannelRateLimiter(config),
                platformHooks
        );
        // Commands are registered after bootstrap is assigned, since their handlers read it
        // through bootstrap().
        RelayCommands.register();
        logBoot(config, supportedRange, platformHooks, configPath);
    }

    /**
     * synchronized so that two reloads cannot interleave their three updates; before init,
     * bootstrap() throws IllegalStateException and nothing is loaded.
     */
    public static synchronized RelayConfig reloadConfig() {
        RelayBootstrap current = bootstrap();
        Path configPath = RelayPaths.resolveConfigFile();
        RelayConfig config = RelayConfigLoader.loadOrCreate(configPath);

        // The runtime is told first, then the shared config, then a fresh limiter built from the
        // new config is installed; readers of the volatile fields may briefly see the new config
        // with the old limiter.
        current.runtime().reloadConfig(config);
        current.setConfig(config);
        current.setRateLimiter(new ChannelRateLimiter(config));

        LOGGER.info("[RelayNM] Reloaded config from {}", configPath.toAbsolutePath());
        LOGGER.info("[RelayNM] Reloaded mode={} scheduler={} bulk={} compression={} flood={} timeoutGrace={}",
                config.mode().id(),
                config.scheduler().enabled(),
                config.bulk().enabled(),
                config.compression().enabled(),
                config.flood().enabled(),
                config.timeouts().enabled());
        return config;
    }

    public static RelayBootstrap bootstrap() {
        // Reads the volatile field once, so the null check and the returned value refer to the
        // same object.
        RelayBootstrap current = bootstrap;
        if (current == null) {
            throw new IllegalStateException("RelayNmCommon.init was not called");
        }
        return current;
    }

    private static void logBoot(RelayConfig config, String supportedRange, PlatformHooks platformHooks, Path configPath) {
        LOGGER.info("[RelayNM] Booting {} on {}", config.modName(), supportedRange);
        LOGGER.info("[RelayNM] Mode={} scheduler={} bulk={} compression={} flood={} timeoutGrace={}",
                config.mode().id(),
                config.scheduler().enabled(),
                config.bulk().enabled(),
                config.compression().enabled(),
                config.flood().enabled(),
                config.timeouts().enabled());
        // Hooks are optional, so this line is logged only when init was given some.
        if (platformHooks != null) {
            LOGGER.info("[RelayNM] Platform hooks={}", platformHooks.platformName());
        }
        LOGGER.info("[RelayNM] Config={}", configPath.toAbsolutePath());
    }

    /**
     * Holder for the shared objects: config and rateLimiter are volatile and replaced by
     * reloadConfig, and the rest are fixed at construction. Only platformHooks may be null.
     */
    public static final class RelayBootstrap {
        private final String supportedRange;
        private volatile RelayConfig config;
        private final RelayRuntime runtime;
        private volatile ChannelRateLimiter rateLimiter;
        private final PlatformHooks platformHooks;

        public RelayBootstrap(String supportedRange,
                              RelayConfig config,
                              RelayRuntime runtime,
                              ChannelRateLimiter rateLimiter,
                              PlatformHooks platformHooks) {
            this.supportedRange = Objects.requireNonNull(supportedRange, "supportedRange");
            this.config = Objects.requireNonNull(config, "config");
            this.runtime = Objects.requireNonNull(runtime, "runtime");
            this.rateLimiter = Objects.requireNonNull(rateLimiter, "rateLimiter");
            this.platformHooks = platformHooks;
        }

        public String supportedRange() {
            return supportedRange;
        }

        /**
         * Returns the same value as supportedRange().
         */
        public String supportedVersionRange() {
            return supportedRange;
        }

        public RelayConfig config() {
            return config;
        }

        public RelayRuntime runtime() {
            return runtime;
        }

        public ChannelRateLimiter rateLimiter() {
            return rateLimiter;
        }

        public PlatformHooks platformHooks() {
            return platformHooks;
        }

        public void setConfig(RelayConfig config) {
            this.config = Objects.requireNonNull(config, "config");
        }

        public void setRateLimiter(ChannelRateLimiter rateLimiter) {
            this.rateLimiter = Objects.requireNonNull(rateLimiter, "rateLimiter");
        }
    }
}
