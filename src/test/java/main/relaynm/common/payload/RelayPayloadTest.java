/*
 * Exercises the relay payload codec. It covers compression by size and gain, length and inflate
 * limits on hostile input, and the flattening and checking of aggregate payloads.
 */
package main.relaynm.common.payload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import main.relaynm.TestGame;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2540;

/**
 * The codec reads the live config: the defaults compress custom payloads of 384 bytes or more.
 */
class RelayPayloadTest {
    private static final int FLAGS_INDEX = 2;

    @Test
    void codecCompressesOnlyAtTheThresholdAndOnlyWhenSmaller() {
        // The host must exist, because the codec reads the live config for its compression
        // threshold.
        TestGame.host();
        // 383 bytes is one under the threshold, so the flags byte stays 0 even though zeros
        // compress well.
        assertEquals(0, encode(new byte[383]).getByte(FLAGS_INDEX));
        ByteBuf compressed = encode(new byte[384]);
        assertEquals(RelayPayload.FLAG_COMPRESSED, compressed.getByte(FLAGS_INDEX));
        assertArrayEquals(new byte[384], RelayPayload.STREAM_CODEC.decode(compressed).body());

        byte[] noise = new byte[1000];
        new Random(7).nextBytes(noise);
        // Seeded random bytes do not shrink under deflate, so the codec sends them raw with flags
        // 0, and they still decode intact.
        ByteBuf raw = encode(noise);
        assertEquals(0, raw.getByte(FLAGS_INDEX));
        assertArrayEquals(noise, RelayPayload.STREAM_CODEC.decode(raw).body());
    }

    @Test
    void codecRejectsAnOversizeLengthBeforeAllocatingAndInflateIsCapped() {
        TestGame.host();
        ByteBuf oversize = Unpooled.buffer();
        // The declared body length is Integer.MAX_VALUE, and decode must throw rather than try to
        // allocate that much.
        new class_2540(oversize).method_10804(1).method_10804(RelayOpcodes.SUMMARY).method_10804(0).method_10804(Integer.MAX_VALUE);
        assertThrows(IllegalArgumentException.class, () -> RelayPayload.STREAM_CODEC.decode(oversize));

        // 100_000 zero bytes deflate to a tiny input whose inflated size far exceeds the 1000-byte
        // cap.
        byte[] bomb = RelayPayloadCompression.deflate(new byte[100_000], 9);
        assertThrows(IllegalArgumentException.class, () -> RelayPayloadCompression.inflate(bomb, 1000));
    }

    @Test
    void aggregatesFlattenAndRejectNestedOrTruncatedEntries() {
        // An aggregate nested in another is flattened, so the outer one unpacks to three entries
        // in order.
        RelayPayload inner = RelayPayload.aggregate(List.of(RelayPayload.helloAck("~1.21"), RelayPayload.configSnapshot("vanilla_safe")));
        List<RelayPayload> entries = RelayPayload.aggregate(List.of(inner, RelayPayload.summary("s"))).unpackAggregate();
        assertEquals(List.of(RelayOpcodes.HELLO_ACK, RelayOpcodes.CONFIG_SNAPSHOT, RelayOpcodes.SUMMARY),
                entries.stream().map(RelayPayload::opcode).toList());
        assertEquals("vanilla_safe", entries.get(1).bodyAsUtf8());

        ByteBuf nested = Unpooled.buffer();
        // A hand-built aggregate body with an entry that claims the AGGREGATE opcode must be
        // rejected when unpacked.
        new class_2540(nested).method_10804(1).method_10804(1).method_10804(RelayOpcodes.AGGREGATE).method_10804(0);
        assertThrows(IllegalArgumentException.class, () -> aggregateOf(Arrays.copyOf(nested.array(), nested.writerIndex())).unpackAggregate());

        byte[] body = RelayPayload.aggregate(List.of(RelayPayload.summary("summary"))).body();
        // Cutting two bytes off a valid body leaves its entry short, which must also be rejected.
        assertThrows(IllegalArgumentException.class, () -> aggregateOf(Arrays.copyOf(body, body.length - 2)).unpackAggregate());
    }

    private static ByteBuf encode(byte[] body) {
        ByteBuf buf = Unpooled.buffer();
        RelayPayload.STREAM_CODEC.encode(buf, new RelayPayload(1, RelayOpcodes.SUMMARY, body));
        return buf;
    }

    private static RelayPayload aggregateOf(byte[] body) {
        return new RelayPayload(1, RelayOpcodes.AGGREGATE, body);
    }
}
