/*
 * Dispatches decoded relay payloads for each direction. Both entry points validate with
 * PayloadGuard, then expand AGGREGATE payloads and pass each child back through the same method,
 * which validates it again. Clientbound messages are only logged. A serverbound HELLO marks the
 * peer as detected and answers through replySender with one aggregate carrying HELLO_ACK,
 * CONFIG_SNAPSHOT and SUMMARY.
 */
package main.relaynm.common.payload;

import java.util.List;
import java.util.function.Consumer;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.security.PayloadGuard;

public final class RelayPayloadHandlers {
    private RelayPayloadHandlers() {
    }

    public static void handleClientbound(RelayPayload payload) {
        PayloadGuard.validate(payload, RelayNmCommon.bootstrap().config());
        if (payload.opcode() == RelayOpcodes.AGGREGATE) {
            for (RelayPayload nested : payload.unpackAggregate()) {
                // Recursion stays one level deep because unpackAggregate rejects nested
                // aggregates.
                handleClientbound(nested);
            }
            return;
        }

        switch (payload.opcode()) {
            case RelayOpcodes.HELLO -> RelayNmCommon.LOGGER.debug("[RelayNM] Received unexpected clientbound HELLO payload");
            case RelayOpcodes.HELLO_ACK -> RelayNmCommon.LOGGER.info("[RelayNM] Handshake acknowledged by remote side: {}", payload.bodyAsUtf8());
            case RelayOpcodes.CONFIG_SNAPSHOT -> RelayNmCommon.LOGGER.info("[RelayNM] Remote advertised mode: {}", payload.bodyAsUtf8());
            case RelayOpcodes.HEARTBEAT -> RelayNmCommon.LOGGER.debug("[RelayNM] Received relay heartbeat");
            case RelayOpcodes.SUMMARY -> RelayNmCommon.LOGGER.info("[RelayNM] Remote summary: {}", payload.bodyAsUtf8());
            default -> RelayNmCommon.LOGGER.debug("[RelayNM] Ignored clientbound relay opcode {}", payload.opcode());
        }
    }

    /**
     * sourceHandle is passed to the runtime for the rate check and for peer detection. When it is
     * null, the rate check is skipped.
     */
    public static void handleServerbound(Object sourceHandle, RelayPayload payload, String sourceName, Consumer<RelayPayload> replySender) {
        // The rate check runs before validation, and for aggregates it runs again for each child.
        // An aggregate of three entries therefore consults allowRelayPayload four times.
        if (sourceHandle != null && !RelayNmCommon.bootstrap().runtime().allowRelayPayload(sourceHandle)) {
            RelayNmCommon.LOGGER.warn("[RelayNM] Dropped relay payload from {} due to rate limiting", sourceName);
            return;
        }

        PayloadGuard.validate(payload, RelayNmCommon.bootstrap().config());
        if (payload.opcode() == RelayOpcodes.AGGREGATE) {
            for (RelayPayload nested : payload.unpackAggregate()) {
                handleServerbound(sourceHandle, nested, sourceName, replySender);
            }
            return;
        }

        switch (payload.opcode()) {
            case RelayOpcodes.HELLO -> {
                RelayNmCommon.bootstrap().runtime().markRelayPeerDetected(sourceHandle);
                RelayNmCommon.LOGGER.info("[RelayNM] Handshake started by {} for {}", sourceName, payload.bodyAsUtf8());
                // The three reply messages travel as one AGGREGATE frame. The summary text takes
                // the form mode=<id>, bulk=true, compression=false, filled from the current
                // config.
                replySender.accept(
                    RelayPayload.aggregate(List.of(
                        RelayPayload.helloAck(RelayNmCommon.bootstrap().supportedVersionRange()),
                        RelayPayload.configSnapshot(RelayNmCommon.bootstrap().config().mode().id()),
                        RelayPayload.summary("mode=" + RelayNmCommon.bootstrap().config().mode().id()
                            + ", bulk=" + RelayNmCommon.bootstrap().config().bulk().enabled()
                            + ", compression=" + RelayNmCommon.bootstrap().config().compression().enabled())
                    ))
                );
            }
            case RelayOpcodes.HELLO_ACK, RelayOpcodes.CONFIG_SNAPSHOT, RelayOpcodes.SUMMARY ->
                RelayNmCommon.LOGGER.debug("[RelayNM] Received relay opcode {} from {}", payload.opcode(), sourceName);
            case RelayOpcodes.HEARTBEAT -> RelayNmCommon.LOGGER.debug("[RelayNM] Received heartbeat from {}", sourceName);
            default -> RelayNmCommon.LOGGER.debug("[RelayNM] Ignored unknown serverbound relay opcode {} from {}", payload.opcode(), sourceName);
        }
    }
}
