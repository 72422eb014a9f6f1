// Stand-in for OC2R's Device: anything a provider puts on a computer's bus.
package li.cil.oc2.api.bus.device;

public interface Device {
}
