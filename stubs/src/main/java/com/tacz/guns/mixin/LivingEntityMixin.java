// Stand-in for TaCZ (com.tacz.guns): LivingEntityMixin, makes every living entity (class_1309) a
// gun operator with its own shooter data, and ticks its bolt, reload, sprint and aim.
package com.tacz.guns.mixin;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.entity.shooter.LivingEntityBolt;
import com.tacz.guns.entity.shooter.LivingEntityDrawGun;
import com.tacz.guns.entity.shooter.LivingEntityReload;
import com.tacz.guns.entity.shooter.LivingEntityShoot;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;
import com.tacz.guns.util.time.GunTime;

import java.util.function.Supplier;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Builds one shooter data holder per living entity on first use, with draw, shoot, bolt and reload
 * helpers that all share it. At the end of method_5773 it moves sprint time 0.05 toward 0.3 while
 * method_5624 holds, and toward 0 otherwise. It moves aim progress at most 0.2 toward 1 or 0, then
 * advances bolt and reload. Entities that have no data yet skip all of this.
 */
@Mixin(value = class_1309.class, remap = false)
public abstract class LivingEntityMixin implements IGunOperator {
    @Unique
    private ShooterDataHolder tacz$data;
    @Unique
    private LivingEntityDrawGun tacz$draw;
    @Unique
    private LivingEntityShoot tacz$shoot;
    @Unique
    private LivingEntityBolt tacz$bolt;
    @Unique
    private LivingEntityReload tacz$reload;

    @Unique
    private ShooterDataHolder tacz$init() {
        if (tacz$data == null) {
            class_1309 self = (class_1309) (Object) this;
            tacz$data = new ShooterDataHolder();
            tacz$draw = new LivingEntityDrawGun(self, tacz$data);
            tacz$shoot = new LivingEntityShoot(self, tacz$data, tacz$draw);
            tacz$bolt = new LivingEntityBolt(tacz$data, self, tacz$draw, tacz$shoot);
            tacz$reload = new LivingEntityReload(self, tacz$data, tacz$draw);
        }
        return tacz$data;
    }

    @Override
    public ShooterDataHolder getDataHolder() {
        return tacz$init();
    }

    @Override
    public AttachmentCacheProperty getCacheProperty() {
        return tacz$init().cacheProperty;
    }

    @Override
    public void updateCacheProperty(AttachmentCacheProperty cacheProperty) {
        tacz$init().cacheProperty = cacheProperty;
    }

    @Override
    public void initialData() {
        tacz$init().initialData();
    }

    @Override
    public void draw(Supplier<class_1799> gunItemSupplier) {
        tacz$init();
        tacz$draw.draw(gunItemSupplier);
    }

    @Override
    public void aim(boolean isAim) {
        tacz$init().isAiming = isAim;
    }

    @Override
    public float getSynAimingProgress() {
        return tacz$init().aimingProgress;
    }

    @Override
    public void bolt() {
        tacz$init();
        tacz$bolt.bolt();
    }

    @Override
    public void reload() {
        tacz$init();
        tacz$reload.reload();
    }

    @Override
    public void cancelReload() {
        tacz$init();
        tacz$reload.cancelReload();
    }

    @Override
    public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw, long timestamp) {
        tacz$init();
        return tacz$shoot.shoot(pitch, yaw, timestamp);
    }

    @Override
    public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw, long timestamp, float charge) {
        return shoot(pitch, yaw, timestamp);
    }

    @Inject(method = "method_5773", at = @At("TAIL"))
    private void tacz$tickShooter(CallbackInfo callback) {
        if (tacz$data == null) {
            return;
        }
        class_1309 self = (class_1309) (Object) this;
        if (self.method_5624()) {
            tacz$data.sprintTimeS = Math.min(0.3F, tacz$data.sprintTimeS + 0.05F);
            tacz$data.sprintTimestamp = GunTime.nowMillis();
        } else {
            tacz$data.sprintTimeS = Math.max(0.0F, tacz$data.sprintTimeS - 0.05F);
        }
        float aimTarget = tacz$data.isAiming ? 1.0F : 0.0F;
        tacz$data.aimingProgress += Math.max(-0.2F, Math.min(0.2F, aimTarget - tacz$data.aimingProgress));
        tacz$bolt.tickBolt();
        tacz$reload.tickReload();
    }
}
