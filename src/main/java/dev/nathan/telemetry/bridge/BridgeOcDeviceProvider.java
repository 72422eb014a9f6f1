/*
 * Gives the OC bus a BridgeOcDevice for any position that holds a bridge block entity, and returns
 * nothing for any other position.
 */
package dev.nathan.telemetry.bridge;

import java.util.Optional;

import li.cil.oc2.api.bus.device.Device;
import li.cil.oc2.api.bus.device.provider.BlockDeviceProvider;
import li.cil.oc2.api.bus.device.provider.BlockDeviceQuery;

/** Exposes the bridge BE over the OC bus for {@code find()}. */
public final class BridgeOcDeviceProvider implements BlockDeviceProvider {
  @Override
  public Optional<Device> getDevice(BlockDeviceQuery query) {
    // A new wrapper is built on every query. The wrapper's equals still matches earlier wrappers
    // for the same entity.
    if (query.getLevel().getBlockEntity(query.getQueryPosition()) instanceof CcOcBridgeBlock.CcOcBridgeBlockEntity be) {
      return Optional.of(new BridgeOcDevice(be));
    }
    return Optional.empty();
  }
}
