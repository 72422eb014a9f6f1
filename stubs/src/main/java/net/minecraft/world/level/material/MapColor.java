// Stand-in for Minecraft's map colours.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor COLOR_CYAN = new MapColor(0x4C7F99);
    public static final MapColor COLOR_ORANGE = new MapColor(0xD87F33);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(0x6699D8);
    public static final MapColor COLOR_PURPLE = new MapColor(0x7F3FB2);

    public final int col;

    private MapColor(int col) { this.col = col; }
}
