/*
 * A screen for naming one OpenComputers probe. init builds a name box seeded from the server's
 * payload plus Save and Cancel buttons, and render draws the title, label and hints at offsets
 * matching that layout. Save sends the box's text with the payload's block position back to the
 * server, then closes. The game keeps running while it is open.
 */
package dev.nathan.telemetry.client;

import dev.nathan.telemetry.net.EndpointIds;
import dev.nathan.telemetry.net.OpenOcProbeS2C;
import dev.nathan.telemetry.net.SaveOcProbeC2S;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class OcProbeConfigScreen extends Screen {
    private final OpenOcProbeS2C payload;
    private EditBox nameBox;

    public OcProbeConfigScreen(final OpenOcProbeS2C payload) {
        super(Component.translatable("gui.telemetry_monitors.oc_probe"));
        this.payload = payload;
    }

    @Override
    protected void init() {
        // With a height of 240, top is 90: the box spans 90 to 110 and the buttons sit at 130,
        // while render puts the title at 66, the label at 78 and the hints at 160 and 174.
        final int cx = this.width / 2;
        final int top = this.height / 2 - 30;

        this.nameBox = new EditBox(this.font, cx - 100, top, 200, 20,
                Component.translatable("gui.telemetry_monitors.device_name"));
        // Capped before the value is set, so the server's name is not cut; set before the filter,
        // so a server-supplied name is shown even if it breaks that rule.
        this.nameBox.setMaxLength(EndpointIds.MAX_LENGTH);
        this.nameBox.setValue(this.payload.deviceName());
        // Each edit is checked whole, so typing a space or a dot is refused. An empty box passes,
        // so an empty name can be saved. isLetterOrDigit also admits non-ASCII letters.
        this.nameBox.setFilter(s -> s.chars().allMatch(c ->
                Character.isLetterOrDigit(c) || c == '-' || c == '_'));
        this.addRenderableWidget(this.nameBox);

        // The two 95-wide buttons, 10 pixels apart, span the same 200 pixels as the box.
        this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.telemetry_monitors.save"), b -> this.save())
                .bounds(cx - 100, top + 40, 95, 20).build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.telemetry_monitors.cancel"), b -> this.onClose())
                .bounds(cx + 5, top + 40, 95, 20).build());
        this.setInitialFocus(this.nameBox);
    }

    private void save() {
        // The name is sent as typed; nothing here trims or checks it beyond the filter.
        PacketDistributor.sendToServer(
                new SaveOcProbeC2S(this.payload.pos(), this.nameBox.getValue()));
        this.onClose();
    }

    @Override
    public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        // super.render draws the background itself; a second draw would blur twice in one frame.
        super.render(g, mouseX, mouseY, partialTick);

        final int cx = this.width / 2;
        final int y = this.height / 2 - 30;
        g.drawCenteredString(this.font, this.title, cx, y - 24, 0xFFFFFF);
        g.drawString(this.font, Component.translatable("gui.telemetry_monitors.device_name"),
                cx - 100, y - 12, 0xA0A0A0, false);
        g.drawCenteredString(this.font, this.payload.hint(), cx, y + 70, 0x80FF80);
        g.drawCenteredString(this.font,
                "Or wrench-name the Bus Interface; then find(\"stress\")",
                cx, y + 84, 0x808080);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
