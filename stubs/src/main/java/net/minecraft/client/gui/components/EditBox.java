// Stand-in for Minecraft's text field: a value kept under a length cap and a filter.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {}

    /** A value the filter refuses is ignored; a longer one is cut to the cap. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String getValue() { return value; }

    /**
     * The current value is not cut here, unlike the game's.
     */
    public void setMaxLength(int length) { maxLength = length; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    /** Nothing is drawn here, so the formatter is not kept. */
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {}
}
