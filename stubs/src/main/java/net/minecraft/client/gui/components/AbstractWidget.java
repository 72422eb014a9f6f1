// Stand-in for Minecraft's widget base; nothing is drawn here, so it keeps no place or message.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractWidget implements GuiEventListener {
}
