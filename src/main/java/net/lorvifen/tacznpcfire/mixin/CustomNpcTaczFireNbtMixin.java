/*
 * Adds per-NPC state and clone-safe NBT handling to CustomNPC entities. Two fields are attached: a
 * managed-marker byte exposed through ManagedNpcMarker, and a one-shot flag for pending
 * template-restore init exposed through CustomNpcTemplateRestoreMarker. When data is saved
 * (method_5652), TaczNpcFirePolicyStore writes its extra entries after the entity's own. When data
 * is loaded (method_5749), the store first checks whether the tag is a template restore, then
 * restores its entries, then invalidates the marker, and finally queues the init flag if the tag
 * was a template restore.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.tacznpcfire.CustomNpcTemplateRestoreMarker;
import net.lorvifen.tacznpcfire.ManagedNpcMarker;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.minecraft.class_1309;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "noppes/npcs/entity/EntityNPCInterface", remap = false)
public abstract class CustomNpcTaczFireNbtMixin implements ManagedNpcMarker, CustomNpcTemplateRestoreMarker {

    /**
     * Holds -1 for a new entity until a caller stores another value through the setter.
     */
    @Unique
    private byte tacznpcfire$managedMarker = (byte) -1;

    /**
     * Set only by the queue method and cleared by the consume method, so each queued restore is
     * reported to a single consumer.
     */
    @Unique
    private boolean tacznpcfire$templateRestoreInitPending;

    @Override
    public byte tacznpcfire$getManagedMarker() {
        return tacznpcfire$managedMarker;
    }

    @Override
    public void tacznpcfire$setManagedMarker(byte value) {
        tacznpcfire$managedMarker = value;
    }

    @Override
    public void tacznpcfire$queueTemplateRestoreInit() {
        tacznpcfire$templateRestoreInitPending = true;
    }

    /**
     * Reads the flag and resets it in one call. A second call with nothing newly queued returns
     * false, which keeps the restore init from running twice.
     */
    @Override
    public boolean tacznpcfire$consumeTemplateRestoreInit() {
        boolean pending = tacznpcfire$templateRestoreInitPending;
        tacznpcfire$templateRestoreInitPending = false;
        return pending;
    }

    @Inject(method = "method_5652(Lnet/minecraft/class_2487;)V", at = @At("TAIL"), require = 0, remap = false)
    private void tacznpcfire$saveCloneSafeNbt(class_2487 tag, CallbackInfo ci) {
        // The mixin class is not a class_1309 at compile time, so it is cast through Object first.
        // The store is only called when the entity really is a living entity.
        if ((Object) this instanceof class_1309 entity) {
            TaczNpcFirePolicyStore.writeCloneSafeNbt(entity, tag);
        }
    }

    @Inject(method = "method_5749(Lnet/minecraft/class_2487;)V", at = @At("TAIL"), require = 0, remap = false)
    private void tacznpcfire$loadCloneSafeNbt(class_2487 tag, CallbackInfo ci) {
        if ((Object) this instanceof class_1309 entity) {
            // The template check is made on the incoming tag before the restore and invalidation
            // steps run. The marker is invalidated after the restore, so it is not left matching
            // the state from before the load.
            boolean templateRestore = TaczNpcFirePolicyStore.isCloneTemplateRestoreNbt(tag);
            TaczNpcFirePolicyStore.restoreCloneSafeNbt(entity, tag);
            TaczNpcFirePolicyStore.invalidateManagedMarker(entity);
            if (templateRestore) {
                tacznpcfire$queueTemplateRestoreInit();
            }
        }
    }
}
