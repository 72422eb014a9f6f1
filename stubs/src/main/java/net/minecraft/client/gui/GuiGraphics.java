// Stand-in for Minecraft's GuiGraphics, one a frame; draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private boolean blurred;

    /** The game blurs the background at most once a frame and throws on a second blur. */
    public void blurBackground() {
        if (blurred) throw new IllegalStateException("Can only blur once per frame");
        blurred = true;
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    /**
     * Returns x unchanged; the game returns x past the text.
     */
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) { return x; }
}
