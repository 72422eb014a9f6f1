// Stand-in for Minecraft's map colours; nothing draws a map here, so they hold no colour.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor COLOR_CYAN = new MapColor();
    public static final MapColor COLOR_ORANGE = new MapColor();
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();

    private MapColor() {}
}
