/*
 * Registers the /relay command tree and implements its handlers, each reading shared state through
 * RelayNmCommon.bootstrap() and writing lines back to the command source. The bare command and
 * status print the config switches, test runs a twelve-item self-check, and connections and reload
 * need permission level 2. Runtime features reached by reflection, such as a connection count or a
 * per-connection state lookup, are optional: each reflective helper returns a fallback (0, empty,
 * null, false or a given string) instead of throwing when the method is missing or fails.
 */
package main.relaynm.common.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.runtime.RelayRuntime;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * Minimal Brigadier entry points. The command bodies stay small and delegate to the bootstrap/runtime only.
 */
public final class RelayCommands {
    /**
     * Ensures that the registration callback is added only once, however often register() is
     * called.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private RelayCommands() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        // The callback builds the tree on every dispatcher that the event supplies.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Bare /relay and /relay status share the status handler; the requires predicates hide and
        // block connections and reload for sources below level 2, while status and test have no
        // check.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("relay")
                .executes(ctx -> status(ctx.getSource()))
                .then(class_2170.method_9247("status").executes(ctx -> status(ctx.getSource())))
                .then(class_2170.method_9247("test").executes(ctx -> test(ctx.getSource())))
                .then(class_2170.method_9247("connections")
                        .requires(source -> hasPermissionCompat(source, 2))
                        .executes(ctx -> connections(ctx.getSource())))
                .then(class_2170.method_9247("reload")
                        .requires(source -> hasPermissionCompat(source, 2))
                        .executes(ctx -> reload(ctx.getSource())));

        dispatcher.register(root);
    }

    /**
     * Returns 1 as the command result; the platform field shows none when init received no hooks.
     */
    private static int status(class_2168 source) {
        RelayNmCommon.RelayBootstrap bootstrap = RelayNmCommon.bootstrap();
        RelayRuntime runtime = bootstrap.runtime();
        int trackedConnections = getConnectionCount(runtime);
        source.method_45068(class_2561.method_43470(
                "RelayNM status: mode=" + bootstrap.config().mode().id()
                        + ", scheduler=" + bootstrap.config().scheduler().enabled()
                        + ", bulk=" + bootstrap.config().bulk().enabled()
                        + ", compression=" + bootstrap.config().compression().enabled()
                        + ", flood=" + bootstrap.config().flood().enabled()
                        + ", timeoutGrace=" + bootstrap.config().timeouts().enabled()
                        + ", trackedConnections=" + trackedConnections
                        + ", platform=" + (bootstrap.platformHooks() != null ? bootstrap.platformHooks().platformName() : "none")
        ));
        return 1;
    }

    private static int test(class_2168 source) {
        RelayNmCommon.RelayBootstrap bootstrap = RelayNmCommon.bootstrap();
        RelayRuntime runtime = bootstrap.runtime();

        // Every check adds to total, but only a PASS adds to passed, so WARN and FAIL lines both
        // count as not passed; with the scheduler disabled and every other check passing, the
        // summary reads 11/12.
        int passed = 0;
        int total = 0;

        total++;
        if (bootstrap != null) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] bootstrap - common bootstrap active"));
        } else {
            source.method_45068(class_2561.method_43470("[FAIL] bootstrap - bootstrap missing"));
        }

        total++;
        if (runtime != null) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] runtime - runtime object available"));
        } else {
            source.method_45068(class_2561.method_43470("[FAIL] runtime - runtime missing"));
        }

        total++;
        if (bootstrap.config() != null) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] config - config loaded"));
        } else {
            source.method_45068(class_2561.method_43470("[FAIL] config - config missing"));
        }

        total++;
        if (bootstrap.config().scheduler().enabled()) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] scheduler - sameTick=" + bootstrap.config().scheduler().sameTickFlushCoalescing()));
        } else {
            source.method_45068(class_2561.method_43470("[WARN] scheduler - disabled"));
        }

        total++;
        if (bootstrap.config().bulk().enabled()) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] bulk - maxPackets=" + bootstrap.config().bulk().maxPacketsPerTick() + ", maxBytes=" + bootstrap.config().bulk().maxBytesPerTick()));
        } else {
            source.method_45068(class_2561.method_43470("[WARN] bulk - disabled"));
        }

        total++;
        if (bootstrap.config().compression().enabled()) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] compression - threshold=" + bootstrap.config().compression().loginThreshold()));
        } else {
            source.method_45068(class_2561.method_43470("[WARN] compression - disabled"));
        }

        total++;
        if (bootstrap.config().flood().enabled()) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] flood - relayPps=" + bootstrap.config().flood().relayPacketsPerSecond()));
        } else {
            source.method_45068(class_2561.method_43470("[WARN] flood - disabled"));
        }

        total++;
        if (bootstrap.config().timeouts().enabled()) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] timeout_grace - extraMs=" + bootstrap.config().timeouts().extraKeepaliveGraceMs()));
        } else {
            source.method_45068(class_2561.method_43470("[WARN] timeout_grace - disabled"));
        }

        total++;
        // Among the config values, only a non-positive payload limit is reported as FAIL; disabled
        // features are WARN.
        if (bootstrap.config().security().maxRelayPayloadBytes() > 0) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] payload_guard - maxBytes=" + bootstrap.config().security().maxRelayPayloadBytes()));
        } else {
            source.method_45068(class_2561.method_43470("[FAIL] payload_guard - invalid max bytes"));
        }

        total++;
        if (bootstrap.platformHooks() != null) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] platform_hooks - " + bootstrap.platformHooks().platformName()));
        } else {
            source.method_45068(class_2561.method_43470("[FAIL] platform_hooks - missing"));
        }

        // Null when the runtime has no findBySource method or the call fails, in which case both
        // per-connection checks report WARN.
        Object playerState = tryFindBySource(runtime, source);
        total++;
        if (playerState != null && booleanMethod(playerState, "relayPeerDetected")) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] relay_peer - handshake observed"));
        } else {
            source.method_45068(class_2561.method_43470("[WARN] relay_peer - not yet observed on this connection"));
        }

        total++;
        if (playerState != null && booleanMethod(playerState, "compressionConfigured")) {
            passed++;
            source.method_45068(class_2561.method_43470("[PASS] compression_configured - configured on this connection"));
        } else {
            source.method_45068(class_2561.method_43470("[WARN] compression_configured - not yet configured on this connection"));
        }

        source.method_45068(class_2561.method_43470("RelayNM self-test: " + passed + "/" + total + " checks passed"));
        // The command result is the number of passed checks, not 1.
        return passed;
    }

    private static int connections(class_2168 source) {
        RelayRuntime runtime = RelayNmCommon.bootstrap().runtime();
        Collection<?> states = getConnections(runtime);
        source.method_45068(class_2561.method_43470("RelayNM connections: " + states.size()));
        for (Object state : states) {
            // Each state is printed through its summary() method, falling back to toString() when
            // summary is missing, fails or returns null.
            source.method_45068(class_2561.method_43470(stringMethod(state, "summary", state.toString())));
        }
        // The command result is the number of connections listed.
        return states.size();
    }

    private static int reload(class_2168 source) {
        RelayNmCommon.reloadConfig();
        // Reads the mode back from bootstrap(), which now holds the config that reloadConfig just
        // set.
        source.method_45068(class_2561.method_43470("RelayNM config reloaded. Mode=" + RelayNmCommon.bootstrap().config().mode().id()));
        return 1;
    }

    /**
     * Tries hasPermission(int) first and moves on only when it is missing, fails or returns a
     * non-Boolean. After that, the first of hasPermissionLevel and method_9259 that can be invoked
     * decides the answer alone, and a non-Boolean result there means false. If none resolves, the
     * source is denied.
     */
    private static boolean hasPermissionCompat(class_2168 source, int level) {
        try {
            // getMethod finds only public methods, including inherited ones, on the source's
            // runtime class.
            Method m = source.getClass().getMethod("hasPermission", int.class);
            Object result = m.invoke(source, level);
            if (result instanceof Boolean b) {
                return b;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        for (String name : new String[] {"hasPermissionLevel", "method_9259"}) {
            try {
                Method m = source.getClass().getMethod(name, int.class);
                Object result = m.invoke(source, level);
                return result instanceof Boolean b && b;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    /**
     * Prefers a connectionCount() method returning a Number; otherwise it counts the collection
     * from getConnections, which gives 0 when that method is also absent. For example, a runtime
     * with only connections() returning three states gives 3.
     */
    private static int getConnectionCount(RelayRuntime runtime) {
        try {
            Method m = runtime.getClass().getMethod("connectionCount");
            Object result = m.invoke(runtime);
            if (result instanceof Number n) {
                return n.intValue();
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return getConnections(runtime).size();
    }

    private static Object tryFindBySource(RelayRuntime runtime, class_2168 source) {
        try {
            // The lookup needs a parameter type of exactly class_2168; a method taking a different
            // type is not found.
            Method m = runtime.getClass().getMethod("findBySource", class_2168.class);
            return m.invoke(runtime, source);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Any result that is not a Collection, null included, yields an empty list.
     */
    private static Collection<?> getConnections(RelayRuntime runtime) {
        try {
            Method m = runtime.getClass().getMethod("connections");
            Object result = m.invoke(runtime);
            if (result instanceof Collection<?> collection) {
                return collection;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return Collections.emptyList();
    }

    /**
     * True only for a Boolean true; a missing method, a failure, null or any other type all read
     * as false.
     */
    private static boolean booleanMethod(Object target, String name) {
        try {
            Method m = target.getClass().getMethod(name);
            Object result = m.invoke(target);
            return result instanceof Boolean b && b;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * The caller computes fallback before the call, so state.toString() runs even when summary()
     * succeeds.
     */
    private static String stringMethod(Object target, String name, String fallback) {
        try {
            Method m = target.getClass().getMethod(name);
            Object result = m.invoke(target);
            return result == null ? fallback : result.toString();
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }
}
