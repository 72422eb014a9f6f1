// Stand-in for OC2R's NamedDevice.
package li.cil.oc2.api.bus.device.object;

import java.util.Collection;

public interface NamedDevice {
    Collection<String> getDeviceTypeNames();
}
