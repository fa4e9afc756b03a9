// Stand-in for Minecraft's PacketByteBuf (1.21 intermediary class_2540): VarInts and byte arrays
// over a netty ByteBuf.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/**
 * Wraps a ByteBuf and has only these methods, where Minecraft's PacketByteBuf extends ByteBuf.
 */
public class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    /**
     * Seven bits a byte, low bits first; a sixth byte is refused.
     */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = buf.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        // Minecraft throws a plain RuntimeException here.
        throw new IllegalArgumentException("VarInt too big");
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public class_2540 method_52979(byte[] destination) {
        buf.readBytes(destination);
        return this;
    }

    public class_2540 method_52983(byte[] source) {
        buf.writeBytes(source);
        return this;
    }

    public class_2540 method_52952(int index, byte[] destination) {
        buf.getBytes(index, destination);
        return this;
    }

    public int readableBytes() {
        return buf.readableBytes();
    }
}
