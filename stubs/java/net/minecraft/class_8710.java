// Stand-in for Minecraft's CustomPayload (1.21 intermediary class_8710) and its Id (class_9154).
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    static <T extends class_8710> class_9154<T> method_56483(String path) {
        // A plain string, unchecked; the game builds a validated Identifier.
        return new class_9154<>("minecraft:" + path);
    }

    record class_9154<T extends class_8710>(String comp_2242) {
        @Override
        public String toString() {
            return comp_2242;
        }
    }
}
