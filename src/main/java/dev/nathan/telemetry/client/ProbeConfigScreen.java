/*
 * Lets a player set a probe's endpoint id, its password and whether that password is required.
 * init seeds an id box, a masked password box and a checkbox from the server's payload. render
 * draws the title, labels and the payload's bind hint at offsets matching that layout. Save sends
 * all three values with the payload's block position to the server and closes. The game keeps
 * running while it is open.
 */
package dev.nathan.telemetry.client;

import dev.nathan.telemetry.net.EndpointIds;
import dev.nathan.telemetry.net.OpenMonitorS2C;
import dev.nathan.telemetry.net.SaveMonitorC2S;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public class ProbeConfigScreen extends Screen {
    private final OpenMonitorS2C payload;
    private EditBox idBox;
    private EditBox passwordBox;
    private Checkbox requireBox;

    public ProbeConfigScreen(final OpenMonitorS2C payload) {
        super(Component.translatable("gui.telemetry_monitors.probe"));
        this.payload = payload;
    }

    @Override
    protected void init() {
        final int cx = this.width / 2;
        // With a height of 240, top is 70: the id box at 70, the password box at 110, the checkbox
        // at 140 and the buttons at 170, while render puts the labels at 58 and 98 and the hint at
        // 198.
        final int top = this.height / 2 - 50;

        this.idBox = new EditBox(this.font, cx - 100, top, 200, 20,
                Component.translatable("gui.telemetry_monitors.endpoint_id"));
        // Capped before the value is set, so the server's id is not cut; set before the filter, so
        // an id that breaks it still appears until edited.
        this.idBox.setMaxLength(EndpointIds.MAX_LENGTH);
        this.idBox.setValue(this.payload.endpointId());
        // Any character outside letters, digits, '-' and '_' makes the whole edit be refused. An
        // empty id passes the check and can be sent.
        this.idBox.setFilter(s -> s.chars().allMatch(c ->
                Character.isLetterOrDigit(c) || c == '-' || c == '_'));
        this.addRenderableWidget(this.idBox);

        this.passwordBox = new EditBox(this.font, cx - 100, top + 40, 200, 20,
                Component.translatable("gui.telemetry_monitors.password"));
        // Up to 256 characters can be entered in the password box.
        this.passwordBox.setMaxLength(256);
        this.passwordBox.setValue(this.payload.password());
        // Only the drawing is masked: each visible character shows as '*', while getValue still
        // returns the real text that save sends.
        this.passwordBox.setFormatter((s, i) -> FormattedCharSequence.forward(
                "*".repeat(s.length()), Style.EMPTY));
        this.addRenderableWidget(this.passwordBox);

        this.requireBox = Checkbox.builder(
                        Component.translatable("gui.telemetry_monitors.require_password"), this.font)
                .pos(cx - 100, top + 70)
                .selected(this.payload.requirePassword())
                .build();
        this.addRenderableWidget(this.requireBox);

        this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.telemetry_monitors.save"), b -> this.save())
                .bounds(cx - 100, top + 100, 95, 20).build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.telemetry_monitors.cancel"), b -> this.onClose())
                .bounds(cx + 5, top + 100, 95, 20).build());

        this.setInitialFocus(this.idBox);
    }

    private void save() {
        // The fields are read at click time, so edits are discarded if Cancel or Escape closes the
        // screen instead.
        PacketDistributor.sendToServer(new SaveMonitorC2S(
                this.payload.pos(),
                this.idBox.getValue(),
                this.passwordBox.getValue(),
                this.requireBox.selected()
        ));
        this.onClose();
    }

    @Override
    public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        // super.render draws the background itself; a second draw would blur twice in one frame.
        super.render(g, mouseX, mouseY, partialTick);

        final int cx = this.width / 2;
        final int y = this.height / 2 - 50;
        g.drawCenteredString(this.font, this.title, cx, y - 24, 0xFFFFFF);
        g.drawString(this.font, Component.translatable("gui.telemetry_monitors.endpoint_id"),
                cx - 100, y - 12, 0xA0A0A0, false);
        g.drawString(this.font, Component.translatable("gui.telemetry_monitors.password"),
                cx - 100, y + 28, 0xA0A0A0, false);
        g.drawCenteredString(this.font, this.payload.bindHint(), cx, y + 128, 0x80FF80);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
