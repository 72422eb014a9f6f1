// Stand-in for Minecraft's ServerPlayer: a player on the server with a permission level.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, int permissionLevel) {
        super(level);
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Commands typed by this player run with its level and permission, and answer in its chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(serverLevel(), permissionLevel, this::sendSystemMessage);
    }
}
