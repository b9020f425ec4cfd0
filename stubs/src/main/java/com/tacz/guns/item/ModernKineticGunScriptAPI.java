// Stand-in for TaCZ (com.tacz.guns): ModernKineticGunScriptAPI, what a gun's script calls on; the
// default script's shootOnce sends the gun's bullets off from the shooter's eyes along its aim.
package com.tacz.guns.item;

import cn.sh1rocu.tacz.api.LogicalSide;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Random;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;

public final class ModernKineticGunScriptAPI {
    private class_1309 shooter;
    private class_1799 itemStack = class_1799.field_8037;
    private ShooterDataHolder dataHolder;

    public void setShooter(class_1309 shooter) {
        this.shooter = shooter;
    }

    public void setItemStack(class_1799 itemStack) {
        this.itemStack = itemStack;
    }

    public void setDataHolder(ShooterDataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }

    public class_1309 getShooter() {
        return shooter;
    }

    /** Sends one round's bullets (one per pellet) off along the given aim. */
    public void shootOnce(Supplier<Float> pitch, Supplier<Float> yaw) {
        class_1937 level = shooter.method_37908();
        Random random = new Random(shooter.method_59922().method_43048(Integer.MAX_VALUE));
        // Degrees of random spread: small while aiming down the sights.
        Supplier<Float> inaccuracy = () -> dataHolder != null && dataHolder.isAiming ? 0.25F : 1.5F;
        IntFunction<class_243> direction = pellet -> {
            // The spread is fixed in this stub: 1.5 degrees, or 0.25 while aiming, with none for
            // the first pellet while aiming. TaCZ instead reads a gun's inaccuracy from that gun's
            // data for the shooter's stance.
            float spread = pellet == 0 && dataHolder != null && dataHolder.isAiming ? 0.0F : inaccuracy.get();
            return fromRotation(pitch.get() + (float) random.nextGaussian() * spread,
                    yaw.get() + (float) random.nextGaussian() * spread);
        };
        Runnable fire = () -> {
            IGun gun = IGun.getIGunOrNull(shooter.method_6047());
            if (gun == null) {
                return;
            }
            class_2960 gunId = gun.getGunId(shooter.method_6047());
            GunData data = TimelessAPI.getCommonGunIndex(gunId).map(CommonGunIndex::getGunData).orElse(null);
            if (data == null) {
                return;
            }
            AttachmentCacheProperty cache = IGunOperator.fromLivingEntity(shooter).getCacheProperty();
            if (cache == null) {
                cache = new AttachmentCacheProperty(data);
            }
            for (int pellet = 0; pellet < Math.max(1, data.getBulletAmount()); pellet++) {
                EntityKineticBullet bullet = new EntityKineticBullet(level, shooter, gunId, cache,
                        direction.apply(pellet).method_1021(cache.speed()));
                level.method_8649(bullet);
            }
        };
        fire.run();
        GunFireEvent.CALLBACK.invoker().onFire(new GunFireEvent(shooter, itemStack, LogicalSide.of(level)));
    }

    private static class_243 fromRotation(float pitch, float yaw) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRadians);
        return new class_243(-Math.sin(yawRadians) * horizontal, -Math.sin(pitchRadians), Math.cos(yawRadians) * horizontal);
    }
}
