// Stand-in for TaCZ (com.tacz.guns): EntityKineticBullet. Each tick it flies one step along its
// motion; the first living thing (other than its shooter) on that step is hit: the hurt-by-gun
// event may change or cancel the damage, then the armour-ignoring share lands as one hurt and the
// rest as another. A block on the step stops it; it expires after a few seconds.
package com.tacz.guns.entity;

import cn.sh1rocu.tacz.api.LogicalSide;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public class EntityKineticBullet extends class_1297 {
    public static final class_1299<EntityKineticBullet> TYPE = class_1299.class_1300
            .<EntityKineticBullet>method_5903(EntityKineticBullet::new, class_1311.field_17715)
            .method_17687(0.0625F, 0.0625F).method_5901().method_5905("bullet");
    private static final int MAX_LIFE_TICKS = 100;

    private class_1309 shooter;
    private float damage;
    private float armorIgnore;
    private float headshotMultiplier = 1.0F;
    private int life;

    public EntityKineticBullet(class_1299<? extends EntityKineticBullet> type, class_1937 level) {
        super(type, level);
    }

    public EntityKineticBullet(class_1937 level, class_1309 shooter, class_2960 gunId, AttachmentCacheProperty properties,
                               class_243 motion) {
        this(TYPE, level);
        this.shooter = shooter;
        this.damage = properties.damage();
        this.armorIgnore = properties.armorIgnore();
        this.headshotMultiplier = properties.headshotMultiplier();
        class_243 eyes = shooter.method_33571();
        method_5814(eyes.field_1352, eyes.field_1351, eyes.field_1350);
        method_18799(motion);
    }

    public class_1309 getShooter() {
        return shooter;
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
            if (candidate == shooter || candidate instanceof EntityKineticBullet || !candidate.method_5863()) {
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
        boolean headShot = target instanceof class_1309
                && point.field_1351 >= target.method_23318() + target.method_5751() - 0.25D;
        EntityHurtByGunEvent.Pre event = new EntityHurtByGunEvent.Pre(this, target, shooter, damage, headShot,
                headshotMultiplier, LogicalSide.SERVER);
        EntityHurtByGunEvent.PRE.invoker().onPre(event);
        if (event.isCanceled()) {
            return;
        }
        float amount = event.getAmount();
        float piercing = amount * Math.max(0.0F, Math.min(1.0F, armorIgnore));
        if (piercing > 0.0F) {
            target.field_6008 = 0;
            target.method_5643(new class_1282("bullet_ignore_armor", this, shooter), piercing);
        }
        if (amount - piercing > 0.0F) {
            target.field_6008 = 0;
            target.method_5643(new class_1282("bullet", this, shooter), amount - piercing);
        }
    }
}
