/*
 * Adds to class_1297 a per-entity class_2487 and a loaded-from-disk flag through the
 * WarfareEntityData interface. The data is written into the entity's tag under its own key when
 * method_5647 returns, and it is replaced from that tag when method_5651 starts. The flag is only
 * stored here; EntityLoadOriginMixin sets it.
 */
package net.lorvifen.warfare.fabric.mixin;

import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1297;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityDataMixin implements WarfareEntityData {
    @Unique
    private boolean lorvifenWarfare$loaded;

    @Unique
    private class_2487 lorvifenWarfare$data = new class_2487();

    @Override
    public boolean lorvifenWarfare$loadedFromDisk() {
        return this.lorvifenWarfare$loaded;
    }

    @Override
    public void lorvifenWarfare$loadedFromDisk(boolean loaded) {
        this.lorvifenWarfare$loaded = loaded;
    }

    @Override
    public class_2487 lorvifenWarfare$data() {
        return this.lorvifenWarfare$data;
    }

    @Inject(method = "method_5647", at = @At("RETURN"))
    private void lorvifenWarfare$save(class_2487 tag, CallbackInfoReturnable<class_2487> callback) {
        // The key is written only when method_33133 on the data returns false; the value stored is
        // the result of method_10553.
        if (!this.lorvifenWarfare$data.method_33133()) {
            tag.method_10566("lorvifen_warfare:entity_data", this.lorvifenWarfare$data.method_10553());
        }
    }

    @Inject(method = "method_5651", at = @At("HEAD"))
    private void lorvifenWarfare$load(class_2487 tag, CallbackInfo callback) {
        // Falls back to the "ForgeData" compound (tag type 10) when no own data is stored
        this.lorvifenWarfare$data = tag.method_10573("lorvifen_warfare:entity_data", 10)
                ? tag.method_10562("lorvifen_warfare:entity_data").method_10553()
                : tag.method_10573("ForgeData", 10)
                        ? tag.method_10562("ForgeData").method_10553()
                        : new class_2487();
    }
}
