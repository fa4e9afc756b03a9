/*
 * Defines the integer opcodes carried in relay payloads. The values run without gaps from HELLO to
 * AGGREGATE, and isValid depends on that to do a single range check.
 */
package main.relaynm.common.payload;

public final class RelayOpcodes {
    public static final int HELLO = 0;
    public static final int HELLO_ACK = 1;
    public static final int CONFIG_SNAPSHOT = 2;
    public static final int HEARTBEAT = 3;
    public static final int SUMMARY = 4;
    public static final int AGGREGATE = 5;

    private RelayOpcodes() {
    }

    public static boolean isValid(int opcode) {
        return opcode >= HELLO && opcode <= AGGREGATE;
    }
}
