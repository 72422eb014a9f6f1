/*
 * Holds a fixed type, name and description for one RPC method argument and hands them to OC2
 * unchanged.
 */
package dev.nathan.telemetry.oc2;

import java.util.Optional;

import li.cil.oc2.api.bus.device.rpc.RPCParameter;

/**
 * An RPC parameter with the name and description OC2 shows for a method's argument.
 */
public final class NamedRpcParameter implements RPCParameter {

    private final Class<?> type;
    private final String name;
    private final String description;

    public NamedRpcParameter(Class<?> type, String name, String description) {
        this.type = type;
        this.name = name;
        this.description = description;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }

    @Override
    public Optional<String> getName() {
        // Optional.of throws on null, so a null name or description fails here when OC2 asks, not
        // in the constructor.
        return Optional.of(this.name);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(this.description);
    }
}
