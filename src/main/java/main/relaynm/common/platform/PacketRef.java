/*
 * Wraps an untyped packet in a record; of() simply calls the constructor.
 */
package main.relaynm.common.platform;

public record PacketRef(Object packet) {
    public static PacketRef of(Object packet) {
        return new PacketRef(packet);
    }
}
