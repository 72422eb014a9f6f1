// Stand-in for CC: Tweaked's MediaCapability: the item capability disk drives ask for.
package dan200.computercraft.api.media;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class MediaCapability {
    private static final ItemCapability<IMedia, Void> CAPABILITY =
            ItemCapability.create(ResourceLocation.fromNamespaceAndPath("computercraft", "media"), IMedia.class, Void.class);

    private MediaCapability() {}

    public static ItemCapability<IMedia, Void> get() { return CAPABILITY; }
}
