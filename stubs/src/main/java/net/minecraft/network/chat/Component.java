// Stand-in for Minecraft's text component; a translatable one reads as its key.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component empty() { return literal(""); }
    static Component literal(String text) { return new Text(text, false); }
    static Component translatable(String key) { return new Text(key, true); }

    record Text(String text, boolean translatable) implements Component {
        @Override public String getString() { return text; }
    }
}
