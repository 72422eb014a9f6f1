// Stand-in for CC: Tweaked's IMedia: an item a disk drive can hold.
package dan200.computercraft.api.media;

import dan200.computercraft.api.filesystem.Mount;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface IMedia {
    @Nullable
    String getLabel(HolderLookup.Provider registries, ItemStack stack);

    boolean setLabel(ItemStack stack, @Nullable String label);

    @Nullable
    Mount createDataMount(ItemStack stack, ServerLevel level);
}
