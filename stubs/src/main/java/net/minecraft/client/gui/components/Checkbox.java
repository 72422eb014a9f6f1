// Stand-in for Minecraft's checkbox: a pressed box flips its selection.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;

    protected Checkbox(boolean selected) { this.selected = selected; }

    public static Builder builder(Component message, Font font) { return new Builder(); }

    public boolean selected() { return selected; }

    public void onPress() { selected = !selected; }

    public static class Builder {
        private boolean selected;

        /**
         * Ignored here; in Minecraft this sets where the checkbox sits.
         */
        public Builder pos(int x, int y) { return this; }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Checkbox build() { return new Checkbox(selected); }
    }
}
