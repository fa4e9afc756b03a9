// Stand-in for Fabric API's PayloadTypeRegistry: keeps each payload type's codec, so the host can
// carry payloads between the sides as encoded bytes.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry();

    private final Map<class_8710.class_9154<?>, class_9139<?, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return PLAY_S2C;
    }

    /**
     * Returns nothing, where Fabric's register returns the registered type; a repeated id throws
     * in both.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super ByteBuf, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Payload type already registered: " + id);
        }
    }

    /**
     * Host: encodes the payload with its type's codec and decodes it again, as the wire does.
     */
    @SuppressWarnings("unchecked")
    public class_8710 carry(class_8710 payload) {
        class_9139<ByteBuf, class_8710> codec = (class_9139<ByteBuf, class_8710>) codecs.get(payload.method_56479());
        if (codec == null) {
            throw new IllegalStateException("Unregistered payload type: " + payload.method_56479());
        }
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }
}
