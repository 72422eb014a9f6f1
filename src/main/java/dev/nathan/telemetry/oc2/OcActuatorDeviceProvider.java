/*
 * Answers OC2 block queries by wrapping an actuator block entity found at the query position in a
 * new device, returning empty for any other block entity.
 */
package dev.nathan.telemetry.oc2;

import dev.nathan.telemetry.oc2.OcActuatorBlock.OcActuatorBlockEntity;

import java.util.Optional;

import li.cil.oc2.api.bus.device.Device;
import li.cil.oc2.api.bus.device.provider.BlockDeviceProvider;
import li.cil.oc2.api.bus.device.provider.BlockDeviceQuery;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class OcActuatorDeviceProvider implements BlockDeviceProvider {

    @Override
    public Optional<Device> getDevice(BlockDeviceQuery query) {
        BlockEntity blockEntity = query.getLevel().getBlockEntity(query.getQueryPosition());
        if (blockEntity instanceof OcActuatorBlockEntity actuator) {
            // A new wrapper is built for each query. Identity-based equals makes wrappers of one
            // entity compare equal.
            return Optional.of(new OcActuatorDevice(actuator));
        }
        return Optional.empty();
    }
}
