/*
 * Carries a versioned, opcode-tagged byte body on the relay_nm/control channel and converts it to
 * and from a wire frame. STREAM_CODEC writes version, opcode, flags and transmitted length, then
 * the body bytes. It deflates the body when custom-payload compression is enabled and the result
 * is smaller, and decode inflates when FLAG_COMPRESSED is set. Both directions read the size cap
 * from the shared bootstrap config, so that config must exist before any frame is coded. The
 * factories build single messages from UTF-8 strings, while aggregate and unpackAggregate pack
 * several messages into one AGGREGATE body and back.
 */
package main.relaynm.common.payload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record RelayPayload(int version, int opcode, byte[] body) implements class_8710 {
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Bit in the flags field, set only when the transmitted bytes are deflated.
     */
    public static final int FLAG_COMPRESSED = 1;

    public static final class_9154<RelayPayload> TYPE = class_8710.method_56483("relay_nm/control");

    public static final class_9139<ByteBuf, RelayPayload> STREAM_CODEC = new class_9139<>() {
        public RelayPayload decode(ByteBuf buf) {
            class_2540 friendly = new class_2540(buf);
            int version = friendly.method_10816();
            int opcode = friendly.method_10816();
            int flags = friendly.method_10816();
            int transmittedLength = friendly.method_10816();
            // The same cap bounds both the transmitted length read here and the inflated size, so
            // a compressed frame cannot expand past it.
            int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
            // Checked before allocating, so a bogus length cannot force a large array.
            if (transmittedLength < 0 || transmittedLength > max) {
                throw new IllegalArgumentException("Relay payload too large: " + transmittedLength);
            }
            byte[] transmitted = new byte[transmittedLength];
            friendly.method_52979(transmitted);
            byte[] body = (flags & FLAG_COMPRESSED) != 0
                ? RelayPayloadCompression.inflate(transmitted, max)
                : transmitted;
            return new RelayPayload(version, opcode, body);
        }

        public void encode(ByteBuf buf, RelayPayload value) {
            class_2540 friendly = new class_2540(buf);
            byte[] safeBody = value.body() == null ? new byte[0] : value.body();
            int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
            // The cap applies to the uncompressed body, matching the limit inflate enforces on
            // decode.
            if (safeBody.length > max) {
                throw new IllegalArgumentException("Relay payload too large: " + safeBody.length);
            }

            int flags = 0;
            byte[] transmitted = safeBody;
            RelayConfig.Compression.CustomPayload customCompression = RelayNmCommon.bootstrap().config().compression().customPayload();
            // Example: with threshold 256, a 300-byte body is deflated, but if that yields 310
            // bytes the result is discarded and the raw 300 bytes go out with flags 0.
            if (customCompression.enabled() && safeBody.length >= customCompression.threshold()) {
                byte[] compressed = RelayPayloadCompression.deflate(safeBody, customCompression.level());
                // An empty result, or one no smaller than the original, is rejected, so
                // compression never grows the frame.
                if (compressed.length > 0 && compressed.length < safeBody.length) {
                    flags |= FLAG_COMPRESSED;
                    transmitted = compressed;
                }
            }

            friendly.method_10804(value.version());
            friendly.method_10804(value.opcode());
            friendly.method_10804(flags);
            // The length written is that of the transmitted bytes, which decode reads before
            // deciding whether to inflate.
            friendly.method_10804(transmitted.length);
            friendly.method_52983(transmitted);
        }
    };

    /**
     * Replaces a null body with an empty array, so every later use can read body().length
     * directly.
     */
    public RelayPayload {
        if (body == null) {
            body = new byte[0];
        }
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static RelayPayload hello(String supportedVersionRange) {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.HELLO, supportedVersionRange.getBytes(StandardCharsets.UTF_8));
    }

    public static RelayPayload helloAck(String supportedVersionRange) {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.HELLO_ACK, supportedVersionRange.getBytes(StandardCharsets.UTF_8));
    }

    public static RelayPayload configSnapshot(String modeId) {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.CONFIG_SNAPSHOT, modeId.getBytes(StandardCharsets.UTF_8));
    }

    public static RelayPayload heartbeat() {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.HEARTBEAT, new byte[0]);
    }

    public static RelayPayload summary(String summary) {
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.SUMMARY, summary.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Aggregates in the input are first expanded through unpackAggregate, so the result is only
     * one level deep, as unpackAggregate requires.
     */
    public static RelayPayload aggregate(List<RelayPayload> payloads) {
        List<RelayPayload> flattened = new ArrayList<>(payloads.size());
        for (RelayPayload payload : payloads) {
            flattened.addAll(payload.unpackAggregate());
        }

        // Writes a leading entry count, then version, opcode, body length and body for each entry.
        // The codec's size cap is not checked here, only when the result is encoded.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(flattened.size());
        for (RelayPayload payload : flattened) {
            buf.method_10804(payload.version());
            buf.method_10804(payload.opcode());
            buf.method_10804(payload.body().length);
            buf.method_52983(payload.body());
        }

        byte[] body = new byte[buf.readableBytes()];
        // Copies from index 0 without moving the reader index, taking every byte written so far.
        buf.method_52952(0, body);
        return new RelayPayload(PROTOCOL_VERSION, RelayOpcodes.AGGREGATE, body);
    }

    /**
     * A non-aggregate payload returns a singleton list of itself, so callers can iterate either
     * kind the same way.
     */
    public List<RelayPayload> unpackAggregate() {
        if (opcode != RelayOpcodes.AGGREGATE) {
            return List.of(this);
        }

        class_2540 buf = new class_2540(Unpooled.wrappedBuffer(body));
        int count = buf.method_10816();
        // Every entry takes at least one byte, so a count larger than the remaining bytes cannot
        // be valid and is rejected before the list is allocated.
        if (count < 0 || count > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid relay aggregate entry count: " + count);
        }
        List<RelayPayload> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int version = buf.method_10816();
            int opcode = buf.method_10816();
            // Rejecting nested aggregates keeps the recursive handlers in RelayPayloadHandlers to
            // a single level.
            if (opcode == RelayOpcodes.AGGREGATE) {
                throw new IllegalArgumentException("Nested relay aggregate payloads are not supported");
            }
            int length = buf.method_10816();
            // Bounds the child length by the bytes left, so a truncated entry fails here instead
            // of reading past the body.
            if (length < 0 || length > buf.readableBytes()) {
                throw new IllegalArgumentException("Invalid relay aggregate entry length: " + length);
            }
            byte[] childBody = new byte[length];
            buf.method_52979(childBody);
            out.add(new RelayPayload(version, opcode, childBody));
        }
        // Returns an unmodifiable list.
        return List.copyOf(out);
    }

    public String bodyAsUtf8() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
