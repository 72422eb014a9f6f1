// Stand-in for OC2R's BlockDeviceProvider: gives the device for a block on a computer's bus.
package li.cil.oc2.api.bus.device.provider;

import java.util.Optional;

import li.cil.oc2.api.bus.device.Device;

public interface BlockDeviceProvider {
    Optional<Device> getDevice(BlockDeviceQuery query);
}
