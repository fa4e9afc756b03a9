// Stand-in for Minecraft's ServerCommandSource (1.21 intermediary class_2168): who runs a command,
// at which permission level, and where its replies go.
package net.minecraft;

import java.util.function.Consumer;

public class class_2168 {
    private final class_3222 player;
    private final int level;
    private final Consumer<class_2561> output;

    public class_2168(class_3222 player, int level, Consumer<class_2561> output) {
        this.player = player;
        this.level = level;
        this.output = output;
    }

    public void method_45068(class_2561 message) {
        output.accept(message);
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public class_3222 method_44023() {
        return player;
    }
}
