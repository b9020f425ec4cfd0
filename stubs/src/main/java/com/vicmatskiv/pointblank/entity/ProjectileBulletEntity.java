// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): the projectile of projectile ammo. Each tick it flies one
// step; the first entity (other than its shooter) on the step takes its damage (dealt by the
// projectile, caused by the shooter). A block stops it; it expires after a few seconds.
package com.vicmatskiv.pointblank.entity;

import java.util.Random;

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

public class ProjectileBulletEntity extends class_1297 implements ProjectileLike {
    public static final class_1299<ProjectileBulletEntity> TYPE = class_1299.class_1300
            .<ProjectileBulletEntity>method_5903(ProjectileBulletEntity::new, class_1311.field_17715)
            .method_17687(0.25F, 0.25F).method_5901().method_5905("projectile_bullet");
    private static final int MAX_LIFE_TICKS = 100;

    private class_1309 shooter;
    private float damage;
    private float speed;
    private int life;

    public ProjectileBulletEntity(class_1299<? extends ProjectileBulletEntity> type, class_1937 level) {
        super(type, level);
    }

    public ProjectileBulletEntity(class_1937 level, class_1309 shooter, double x, double y, double z, float damage, float speed) {
        this(TYPE, level);
        this.shooter = shooter;
        this.damage = damage;
        this.speed = speed;
        method_5814(x, y, z);
    }

    @Override
    public void launchAtLookTarget(class_1309 shooter, double inaccuracy, long seed) {
        Random random = new Random(seed);
        class_243 look = shooter.method_5720().method_1031(random.nextGaussian() * inaccuracy * 0.0075D,
                random.nextGaussian() * inaccuracy * 0.0075D, random.nextGaussian() * inaccuracy * 0.0075D);
        method_18799(look.method_1029().method_1021(speed));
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
        double nearest = Double.MAX_VALUE;
        class_238 path = new class_238(start.field_1352, start.field_1351, start.field_1350,
                end.field_1352, end.field_1351, end.field_1350).method_1014(1.0D);
        for (class_1297 candidate : level.method_8335(this, path)) {
            if (candidate == shooter || candidate instanceof ProjectileLike || !candidate.method_5863()) {
                continue;
            }
            class_243 point = candidate.method_5829().method_1014(0.3D).method_992(start, end).orElse(null);
            if (point != null && start.method_1025(point) < nearest) {
                nearest = start.method_1025(point);
                hit = candidate;
            }
        }
        if (hit != null) {
            hit.field_6008 = 0;
            hit.method_5643(new class_1282("pointblank.projectile", this, shooter), damage);
            method_31472();
            return;
        }
        if (blocked || ++life > MAX_LIFE_TICKS) {
            method_31472();
            return;
        }
        method_5814(end.field_1352, end.field_1351, end.field_1350);
    }
}
