// Stand-in for Minecraft's client: the open screen, the local player and the tasks for the client thread.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    @Nullable public Screen screen;
    @Nullable public Player player;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return INSTANCE; }

    /** Opens and initialises a screen on a 320 by 240 window; null closes the current one. */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        // Fixed size here; the game uses its scaled window size.
        if (screen != null) screen.init(this, 320, 240);
    }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the tasks queued for the client thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
