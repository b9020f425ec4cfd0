// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): ProjectileEntity, a gun's bullet. Each
// tick it flies one step; the first entity (other than its shooter) on the step takes its damage,
// times the headshot value on a head hit, the bypass-armour share as a separate hurt. A block
// stops it; it expires after a few seconds.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public class ProjectileEntity extends class_1297 implements CustomDamageProjectile {
    public static final class_1299<ProjectileEntity> TYPE = class_1299.class_1300
            .<ProjectileEntity>method_5903(ProjectileEntity::new, class_1311.field_17715)
            .method_17687(0.0625F, 0.0625F).method_5901().method_5905("projectile");
    private static final int MAX_LIFE_TICKS = 100;

    private class_1297 shooter;
    private float damage;
    private float headShot = 1.0F;
    private float bypassArmorRate;
    private int life;

    public ProjectileEntity(class_1299<? extends ProjectileEntity> type, class_1937 level) {
        super(type, level);
    }

    public ProjectileEntity(class_1937 level, class_1297 shooter, class_243 motion) {
        this(TYPE, level);
        this.shooter = shooter;
        class_243 eyes = shooter.method_33571();
        method_5814(eyes.field_1352, eyes.field_1351, eyes.field_1350);
        method_18799(motion);
    }

    public class_1297 getShooter() {
        return shooter;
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
    public void method_5773() {
        class_1937 level = method_37908();
        class_243 start = method_19538();
        class_243 end = start.method_1019(method_18798());
        if (level.field_9236 || shooter == null) {
            method_5814(end.field_1352, end.field_1351, end.field_1350);
            return;
        }
        class_3965 block = level.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this));
        boolean blocked = block.method_17783() != class_239.class_240.field_1333;
        if (blocked) {
            end = block.method_17784();
        }
        class_1297 hit = null;
        class_243 hitPoint = null;
        double nearest = Double.MAX_VALUE;
        class_238 path = new class_238(start.field_1352, start.field_1351, start.field_1350,
                end.field_1352, end.field_1351, end.field_1350).method_1014(1.0D);
        for (class_1297 candidate : level.method_8335(this, path)) {
            if (candidate == shooter || candidate instanceof ProjectileEntity || !candidate.method_5863()) {
                continue;
            }
            class_243 point = candidate.method_5829().method_1014(0.3D).method_992(start, end).orElse(null);
            if (point != null && start.method_1025(point) < nearest) {
                nearest = start.method_1025(point);
                hit = candidate;
                hitPoint = point;
            }
        }
        if (hit != null) {
            onHitEntity(hit, hitPoint);
            method_31472();
            return;
        }
        if (blocked || ++life > MAX_LIFE_TICKS) {
            method_31472();
            return;
        }
        method_5814(end.field_1352, end.field_1351, end.field_1350);
    }

    private void onHitEntity(class_1297 target, class_243 point) {
        boolean head = target instanceof class_1309
                && point.field_1351 >= target.method_23318() + target.method_5751() - 0.25D;
        float amount = head ? damage * headShot : damage;
        float bypass = amount * Math.max(0.0F, Math.min(1.0F, bypassArmorRate));
        if (bypass > 0.0F) {
            target.field_6008 = 0;
            target.method_5643(new class_1282("gunfire_absolute", this, shooter), bypass);
        }
        if (amount - bypass > 0.0F) {
            target.field_6008 = 0;
            target.method_5643(new class_1282("gunfire", this, shooter), amount - bypass);
        }
    }
}
