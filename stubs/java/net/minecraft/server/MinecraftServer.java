// Stand-in for Minecraft's MinecraftServer: only its task queue, run at once on the host's single
// thread.
package net.minecraft.server;

public class MinecraftServer {
    public void execute(Runnable task) {
        // Called from another thread, the game would queue the task instead.
        task.run();
    }
}
