package dev.nathan.telemetry.oc2;

import dev.nathan.telemetry.block.ActuatorBlockEntity;

import java.util.Optional;

import li.cil.oc2.api.bus.device.Device;
import li.cil.oc2.api.bus.device.provider.BlockDeviceProvider;
import li.cil.oc2.api.bus.device.provider.BlockDeviceQuery;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Gives OC2 the job-queue device only where an HTTP actuator block entity exists; every other
 * position yields none.
 */
public final class ActuatorJobsDeviceProvider implements BlockDeviceProvider {

    @Override
    public Optional<Device> getDevice(BlockDeviceQuery query) {
        // Looked up on every query and wrapped anew each time. ActuatorJobsDevice compares
        // wrappers by the actuator they hold.
        BlockEntity blockEntity = query.getLevel().getBlockEntity(query.getQueryPosition());
        if (blockEntity instanceof ActuatorBlockEntity actuator) {
            return Optional.of(new ActuatorJobsDevice(actuator));
        }
        return Optional.empty();
    }
}
