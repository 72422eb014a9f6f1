/*
 * Each static method takes one server-sent payload and replaces the client's current screen with
 * the configuration screen built from it; the screen itself later reads the payload's fields.
 */
package dev.nathan.telemetry.client;

import dev.nathan.telemetry.net.OpenMonitorS2C;
import dev.nathan.telemetry.net.OpenOcProbeS2C;

import net.minecraft.client.Minecraft;

/**
 * Opens the probe configuration screens when the server asks for them.
 */
public final class ClientHooks {
    private ClientHooks() {
    }

    public static void open(final OpenMonitorS2C payload) {
        Minecraft.getInstance().setScreen(new ProbeConfigScreen(payload));
    }

    public static void openOc(final OpenOcProbeS2C payload) {
        Minecraft.getInstance().setScreen(new OcProbeConfigScreen(payload));
    }
}
