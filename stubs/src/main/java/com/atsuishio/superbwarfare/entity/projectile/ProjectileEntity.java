// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): ProjectileEntity, a gun's bullet. Each
// tick it flies one step; the first entity (other than its shooter) on the step takes its damage,
// times the headshot value on a head hit, the bypass-armour share as a separate hurt. A block
// stops it; it expires after a few seconds.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3966;

public class ProjectileEntity extends class_1676 implements CustomDamageProjectile {
    public static final class_1299<ProjectileEntity> TYPE = class_1299.class_1300
            .<ProjectileEntity>method_5903(ProjectileEntity::new, class_1311.field_17715)
            .method_17687(0.0625F, 0.0625F).method_5901().method_5905("projectile");
    private float damage;
    private float headShot = 1.0F;
    private float bypassArmorRate;

    public ProjectileEntity(class_1299<? extends ProjectileEntity> type, class_1937 level) {
        super(type, level);
    }

    public ProjectileEntity(class_1937 level, class_1297 shooter, class_243 motion) {
        this(TYPE, level);
        method_7432(shooter);
        class_243 eyes = shooter.method_33571();
        method_5814(eyes.field_1352, eyes.field_1351, eyes.field_1350);
        method_18799(motion);
    }

    public class_1297 getShooter() {
        return method_24921();
    }

    public ProjectileEntity damage(float damage) {
        this.damage = damage;
        return this;
    }

    @Override
    public void setDamage(float damage) {
        this.damage = damage;
    }

    public ProjectileEntity headShot(float headShot) {
        this.headShot = headShot;
        return this;
    }

    public ProjectileEntity bypassArmorRate(float bypassArmorRate) {
        this.bypassArmorRate = bypassArmorRate;
        return this;
    }

    @Override
    protected void method_7454(class_3966 hit) {
        class_1297 target = hit.method_17782();
        boolean head = target instanceof class_1309
                && hit.method_17784().field_1351 >= target.method_23318() + target.method_5751() - 0.25D;
        float amount = head ? damage * headShot : damage;
        float bypass = amount * Math.max(0.0F, Math.min(1.0F, bypassArmorRate));
        if (bypass > 0.0F) {
            hurtTarget(target, "gunfire_absolute", bypass);
        }
        if (amount - bypass > 0.0F) {
            hurtTarget(target, "gunfire", amount - bypass);
        }
    }
}
