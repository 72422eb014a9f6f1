// Stand-in for Minecraft's button: runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(OnPress onPress) { this.onPress = onPress; }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void onPress() { onPress.onPress(this); }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final OnPress onPress;

        public Builder(Component message, OnPress onPress) { this.onPress = onPress; }

        /**
         * The bounds are ignored here; Minecraft's builder gives the button this position and
         * size.
         */
        public Builder bounds(int x, int y, int width, int height) { return this; }

        public Button build() { return new Button(onPress); }
    }
}
