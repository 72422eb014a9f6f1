// Stand-in for Minecraft's Player: a position in a level, the shift key and the chat it got.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final Level level;
    private final List<Component> messages = new ArrayList<>();
    private double x;
    private double y;
    private double z;
    private boolean shiftKeyDown;

    protected Player(Level level) { this.level = level; }

    public Level level() { return level; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public void sendSystemMessage(Component message) { messages.add(message); }

    /** Chat this player has received, oldest first. */
    public List<Component> receivedMessages() { return messages; }
}
