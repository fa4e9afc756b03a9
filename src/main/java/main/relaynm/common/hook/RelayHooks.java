/*
 * Static entry points that reach the relay runtime through the bootstrap. Two thread-local flags
 * mark that the current thread is running an action in client or server bypass mode. The with
 * methods set a flag for the action's duration and set it back to false afterwards, even if the
 * action throws. The other methods pass rate-limit, keep-alive grace and compression decisions to
 * the runtime.
 */
package main.relaynm.common.hook;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.mixin.access.ServerCommonPacketListenerAccess;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.runtime.RelayPacketIntrospector;
import main.relaynm.common.runtime.RelayRuntime;

public final class RelayHooks {
  private static final ThreadLocal<Boolean> CLIENT_BYPASS = ThreadLocal.withInitial(() -> false);
  private static final ThreadLocal<Boolean> SERVER_BYPASS = ThreadLocal.withInitial(() -> false);

  private RelayHooks() {
  }

  public static boolean clientBypass() {
    return CLIENT_BYPASS.get();
  }

  public static boolean serverBypass() {
    return SERVER_BYPASS.get();
  }

  public static void withClientBypass(Runnable action) {
    CLIENT_BYPASS.set(true);
    try {
      action.run();
    } finally {
      CLIENT_BYPASS.set(false);
    }
  }

  public static void withServerBypass(Runnable action) {
    SERVER_BYPASS.set(true);
    try {
      action.run();
    } finally {
      SERVER_BYPASS.set(false);
    }
  }

  public static RelayRuntime runtime() {
    return RelayNmCommon.bootstrap().runtime();
  }

  public static boolean handleGenericCustomPayloadRateLimit(Object listenerHandle, Object payload) {
    // Payloads on a configured bypass channel are allowed before any rate check runs.
    if (RelayPacketIntrospector.matchesBypassChannel(RelayNmCommon.bootstrap().config().compat().bypassChannels(), payload)) {
      return true;
    }
    // Relay payloads and other custom payloads are counted against separate runtime limits.
    if (payload instanceof RelayPayload) {
      return runtime().allowRelayPayload(listenerHandle);
    }
    return runtime().allowUnknownCustomPayload(listenerHandle);
  }

  public static boolean tryUseTimeoutGrace(
      Object listenerHandle,
      ServerCommonPacketListenerAccess access,
      long nowMillis
  ) {
    // Only when the runtime grants grace is the keep-alive marked not pending and its time set to
    // nowMillis.
    if (!runtime().tryUseTimeoutGrace(listenerHandle)) {
      return false;
    }

    access.relaynm$setKeepAlivePending(false);
    access.relaynm$setKeepAliveTime(nowMillis);
    return true;
  }

  public static void maybeApplyCompression(Object listenerHandle, Object connection) {
    runtime().maybeApplyCompression(listenerHandle, connection);
  }
}
