// Stand-in for Minecraft's ServerPlayerEntity (1.21 intermediary class_3222): a name and a play
// listener.
package net.minecraft;

public class class_3222 {
    private final class_2561 name;
    public class_3244 field_13987;

    public class_3222(String name) {
        this.name = class_2561.method_43470(name);
    }

    public class_2561 method_5477() {
        return name;
    }
}
