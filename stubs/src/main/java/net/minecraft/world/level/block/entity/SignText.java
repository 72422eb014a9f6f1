// Stand-in for Minecraft's SignText: four immutable lines.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

public final class SignText {
    private final Component[] messages;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()});
    }

    private SignText(Component[] messages) { this.messages = messages; }

    public SignText setMessage(int line, Component message) {
        Component[] copy = Arrays.copyOf(messages, messages.length);
        copy[line] = message;
        return new SignText(copy);
    }

    /** The filtered flag is not used here: both views hold the same text. */
    public Component[] getMessages(boolean filtered) { return Arrays.copyOf(messages, messages.length); }
}
