// Stand-in for Minecraft's GuiGraphics; draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) { return x; }
}
