// Stand-in for Minecraft's FormattedCharSequence: styled text as drawn; nothing is drawn here, so it holds none.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    static FormattedCharSequence forward(String text, Style style) { return new FormattedCharSequence() {}; }
}
