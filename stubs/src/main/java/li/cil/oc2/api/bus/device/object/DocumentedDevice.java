// Stand-in for OC2R's DocumentedDevice: a device describes its callbacks to a visitor.
package li.cil.oc2.api.bus.device.object;

public interface DocumentedDevice {
    void getDeviceDocumentation(DeviceVisitor visitor);

    interface DeviceVisitor {
        CallbackVisitor visitCallback(String callbackName);
    }

    interface CallbackVisitor {
        CallbackVisitor description(String description);

        CallbackVisitor returnValueDescription(String description);

        CallbackVisitor parameterDescription(String parameter, String description);
    }
}
