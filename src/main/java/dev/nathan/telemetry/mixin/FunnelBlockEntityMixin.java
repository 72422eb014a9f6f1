/*
 * Counts items moving through Create funnels: each call to the funnel's onTransfer first passes
 * the funnel's level, position and transferred stack to ItemThroughputTracker.record. Nothing is
 * recorded while the block entity has no level.
 */
package dev.nathan.telemetry.mixin;

import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;

import dev.nathan.telemetry.throughput.ItemThroughputTracker;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FunnelBlockEntity.class, remap = false)
public abstract class FunnelBlockEntityMixin {
    /**
     * Runs at the start of onTransfer, so the stack is recorded as passed in, before the funnel's
     * own code runs.
     */
    @Inject(method = "onTransfer", at = @At("HEAD"))
    private void telemetry$onTransfer(ItemStack stack, CallbackInfo ci) {
        FunnelBlockEntity self = (FunnelBlockEntity) (Object) this;
        if (self.getLevel() != null) {
            ItemThroughputTracker.record(self.getLevel(), self.getBlockPos(), stack);
        }
    }
}
