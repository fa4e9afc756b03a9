// Stand-in for Minecraft's ClientConnection (1.21 intermediary class_2535): no network; it records
// what was sent and flushed, the compression threshold and the disconnect reason, and the host
// carries what was sent to the other side.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2535 {
    private final List<class_2596<?>> sent = new ArrayList<>();
    private int flushes;
    private int compressionThreshold = -1;
    private class_2561 disconnectReason;

    public void method_52906(class_2596<?> packet, class_7648 callbacks, boolean flush) {
        sent.add(packet);
        if (flush) {
            method_52915();
        }
    }

    /**
     * An empty tick, where Minecraft's connection ticks its listener and flushes the channel.
     */
    public void method_10754() {
    }

    public void method_52915() {
        flushes++;
    }

    public void method_10747(class_2561 reason) {
        disconnectReason = reason;
    }

    public void method_10760(int threshold, boolean rejectsBadPackets) {
        compressionThreshold = threshold;
    }

    public List<class_2596<?>> sent() {
        return sent;
    }

    public int flushes() {
        return flushes;
    }

    public int compressionThreshold() {
        return compressionThreshold;
    }

    public class_2561 disconnectReason() {
        return disconnectReason;
    }
}
