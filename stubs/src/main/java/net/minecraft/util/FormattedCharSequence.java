// Stand-in for Minecraft's FormattedCharSequence: styled text as drawn.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}
