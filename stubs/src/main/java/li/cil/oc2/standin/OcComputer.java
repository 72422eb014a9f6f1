// Stand-in for an OC2R computer: finds the devices of the block its bus reaches by type name and calls their methods.
package li.cil.oc2.standin;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import li.cil.oc2.api.bus.device.Device;
import li.cil.oc2.api.bus.device.provider.BlockDeviceProvider;
import li.cil.oc2.api.bus.device.provider.BlockDeviceQuery;
import li.cil.oc2.api.bus.device.rpc.AbstractRPCMethod;
import li.cil.oc2.api.bus.device.rpc.IEventSink;
import li.cil.oc2.api.bus.device.rpc.RPCDevice;
import li.cil.oc2.api.bus.device.rpc.RPCEventSource;
import li.cil.oc2.api.bus.device.rpc.RPCMethodGroup;
import li.cil.oc2.api.util.Registries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class OcComputer {
    private final Level level;
    private final BlockPos bus;

    public OcComputer(Level level, BlockPos bus) {
        this.level = level;
        this.bus = bus;
    }

    /** Asks every registered provider about the bus block anew, so a renamed device is found by its new name. */
    @Nullable
    public RPCDevice find(String typeName) {
        BlockDeviceQuery query = new BlockDeviceQuery() {
            @Override public Level getLevel() { return level; }
            @Override public BlockPos getQueryPosition() { return bus; }
        };
        for (Map.Entry<ResourceLocation, BlockDeviceProvider> provider : BuiltInRegistries.byKey(Registries.BLOCK_DEVICE_PROVIDER).entrySet()) {
            Optional<Device> device = provider.getValue().getDevice(query);
            if (device.isPresent() && device.get() instanceof RPCDevice rpc && rpc.getTypeNames().contains(typeName)) return rpc;
        }
        return null;
    }

    /** Runs the named method; the caller is on the server thread, so synchronized methods run directly too. */
    public Object call(RPCDevice device, String method, Object... args) {
        for (RPCMethodGroup group : device.getMethodGroups()) {
            if (group.getName().equals(method) && group instanceof AbstractRPCMethod m) return m.call(args);
        }
        throw new IllegalArgumentException("no method " + method + " on " + device.getTypeNames());
    }

    public void subscribe(RPCDevice device, IEventSink sink) {
        if (device instanceof RPCEventSource source) source.subscribe(sink, UUID.randomUUID());
    }
}
