package main.relaynm.common.runtime;

import java.lang.reflect.Method;
import java.util.List;

import main.relaynm.common.payload.RelayOpcodes;
import main.relaynm.common.payload.RelayPayload;

public final class RelayPacketIntrospector {
    // payload() on the custom payload packets: comp_1646 (to the client) and comp_1647 (to the server) on 1.21.
    private static final String[] PAYLOAD_METHOD_NAMES = {"payload", "comp_1646", "comp_1647"};

    private RelayPacketIntrospector() {
    }

    /**
     * Returns the packet itself if it is a RelayPayload, or the result of a public no-arg
     * payload() if that is one. Otherwise it returns null, including on any reflective failure.
     */
    public static RelayPayload tryExtractRelayPayload(Object packet) {
        if (packet == null) {
            return null;
        }

        if (packet instanceof RelayPayload relayPayload) {
            return relayPayload;
        }

        try {
            Method payloadMethod = findMethod(packet.getClass(), PAYLOAD_METHOD_NAMES);
            Object payload = payloadMethod.invoke(packet);
            if (payload instanceof RelayPayload relayPayload) {
                return relayPayload;
            }
        } catch (ReflectiveOperationException ignored) {
            return null;
        }

        return null;
    }

    /**
     * HELLO, HELLO_ACK and AGGREGATE are never treated as supersedable.
     */
    public static boolean isSupersedableRelayOpcode(int opcode) {
        return opcode == RelayOpcodes.CONFIG_SNAPSHOT
            || opcode == RelayOpcodes.SUMMARY
            || opcode == RelayOpcodes.HEARTBEAT;
    }

    public static String tryExtractPayloadChannelId(Object packetOrPayload) {
        if (packetOrPayload == null) {
            return null;
        }

        if (packetOrPayload instanceof RelayPayload) {
            // This fixed id must stay in step with the id given to TYPE.
            return "minecraft:relay_nm/control";
        }

        // When there is no payload() method, the argument itself is probed for type()
        // (method_56479 on 1.21), and its result for id() (comp_2242).
        Object payload = packetOrPayload;
        try {
            Method payloadMethod = findMethod(packetOrPayload.getClass(), PAYLOAD_METHOD_NAMES);
            payload = payloadMethod.invoke(packetOrPayload);
        } catch (ReflectiveOperationException ignored) {
            // packetOrPayload may already be the payload itself
        }

        // Any reflective failure, a null payload, a null type or a null id all yield null.
        if (payload == null) {
            return null;
        }
        try {
            Method typeMethod = findMethod(payload.getClass(), "type", "method_56479");
            Object type = typeMethod.invoke(payload);
            if (type == null) {
                return null;
            }

            try {
                Method idMethod = findMethod(type.getClass(), "id", "comp_2242");
                Object id = idMethod.invoke(type);
                return id == null ? null : String.valueOf(id);
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Tries the Mojang name first, then Fabric's 1.21 names for the same method.
     */
    private static Method findMethod(Class<?> type, String... names) throws NoSuchMethodException {
        for (String name : names) {
            try {
                return type.getMethod(name);
            } catch (NoSuchMethodException nameMissing) {
                // the next name may be the one this mapping uses
            }
        }
        throw new NoSuchMethodException(names[0]);
    }

    public static boolean matchesBypassChannel(List<String> bypassChannels, Object packetOrPayload) {
        if (bypassChannels == null || bypassChannels.isEmpty()) {
            return false;
        }

        String id = tryExtractPayloadChannelId(packetOrPayload);
        if (id == null || id.isBlank()) {
            return false;
        }

        for (String bypass : bypassChannels) {
            // A match is either case-insensitive equality or a case-sensitive suffix match.
            if (id.equalsIgnoreCase(bypass) || id.endsWith(bypass)) {
                return true;
            }
        }

        return false;
    }
}
