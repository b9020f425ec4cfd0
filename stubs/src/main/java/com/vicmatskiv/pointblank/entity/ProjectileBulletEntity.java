// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): the projectile of projectile ammo. Each tick it flies one
// step; the first entity (other than its shooter) on the step takes its damage (dealt by the
// projectile, caused by the shooter). A block stops it; it expires after a few seconds.
package com.vicmatskiv.pointblank.entity;

import java.util.Random;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3966;

public class ProjectileBulletEntity extends class_1676 implements ProjectileLike {
    public static final class_1299<ProjectileBulletEntity> TYPE = class_1299.class_1300
            .<ProjectileBulletEntity>method_5903(ProjectileBulletEntity::new, class_1311.field_17715)
            .method_17687(0.25F, 0.25F).method_5901().method_5905("projectile_bullet");
    private float damage;
    private float speed;

    public ProjectileBulletEntity(class_1299<? extends ProjectileBulletEntity> type, class_1937 level) {
        super(type, level);
    }

    public ProjectileBulletEntity(class_1937 level, class_1309 shooter, double x, double y, double z, float damage, float speed) {
        this(TYPE, level);
        method_7432(shooter);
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

    @Override
    protected void method_7454(class_3966 hit) {
        hurtTarget(hit.method_17782(), "pointblank.projectile", damage);
    }
}
