// Stand-in for Minecraft's server: its levels, its commands and the tasks that run on its thread.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();
    private final List<Component> consoleOutput = new ArrayList<>();

    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Commands getCommands() { return commands; }

    /** The console: permission 4 in the overworld, its answers kept in consoleOutput. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(overworld(), 4, consoleOutput::add);
    }

    public List<Component> consoleOutput() { return consoleOutput; }

    /** Queues the task for the server thread; it runs at the next tick. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: queued tasks first, then every level. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : levels.values()) level.tick();
    }
}
