// Stand-in for Minecraft's CompoundTag: named values; missing keys read as empty, 0 or false.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    /**
     * Only an int reads back here; Minecraft's getInt also reads other numeric tags.
     */
    public int getInt(String key) { return values.get(key) instanceof Integer i ? i : 0; }
    public boolean getBoolean(String key) { return values.get(key) instanceof Boolean b && b; }

    public boolean contains(String key) { return values.containsKey(key); }
    public void remove(String key) { values.remove(key); }

    @Override public String toString() { return values.toString(); }
}
