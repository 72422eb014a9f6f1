package dev.nathan.telemetry.oc2;

import java.util.Optional;

import li.cil.oc2.api.bus.device.Device;
import li.cil.oc2.api.bus.device.provider.BlockDeviceProvider;
import li.cil.oc2.api.bus.device.provider.BlockDeviceQuery;

/**
 * Device provider for {@link OcProbeBlock} — exposes an {@link OcProbeDevice}
 * when the queried position holds a probe block entity.
 */
public final class OcProbeDeviceProvider implements BlockDeviceProvider {

    @Override
    public Optional<Device> getDevice(BlockDeviceQuery query) {
        // Returns a device only where a probe block entity exists; every other position gives
        // empty, so the provider does not claim other blocks.
        if (query.getLevel().getBlockEntity(query.getQueryPosition()) instanceof OcProbeBlock.OcProbeBlockEntity probe) {
            return Optional.of(new OcProbeDevice(probe));
        }
        return Optional.empty();
    }
}
