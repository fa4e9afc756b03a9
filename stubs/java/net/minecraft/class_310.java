// Stand-in for Minecraft's MinecraftClient (1.21 intermediary class_310): one instance, holding the
// play handler while joined.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    private class_634 handler;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_634 method_1562() {
        return handler;
    }

    public void setHandler(class_634 handler) {
        this.handler = handler;
    }

    /**
     * The host runs everything on one thread, so the task runs at once.
     */
    public void execute(Runnable task) {
        // Called from another thread, the game would queue the task instead.
        task.run();
    }
}
