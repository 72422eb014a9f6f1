// Stand-in for OC2R's registry keys.
package li.cil.oc2.api.util;

import li.cil.oc2.api.bus.device.provider.BlockDeviceProvider;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registries {
    public static final ResourceKey<Registry<BlockDeviceProvider>> BLOCK_DEVICE_PROVIDER =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("oc2r", "block_device_provider"));

    private Registries() {}
}
