// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): the mod's start; registers its guns (a hit-scan rifle and
// pistol, a launcher with projectile ammo), the ammo, the projectile and the fire sound. An id some
// other build of the mod already took is left alone.
package com.vicmatskiv.pointblank;

import java.util.List;

import com.vicmatskiv.pointblank.entity.ProjectileBulletEntity;
import com.vicmatskiv.pointblank.item.AmmoItem;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class PointBlankMod implements ModInitializer {
    public static final String MODID = "pointblank";
    public static final class_3414 FIRE_SOUND = class_3414.method_47908(class_2960.method_60655(MODID, "standin_gun.fire"));
    public static final AmmoItem ROCKET = new AmmoItem(true, 8.0F, 3.0F);
    public static final GunItem RIFLE = new GunItem("standin_rifle", 600, GunItem.AnimationType.RIFLE,
            List.of(new FireModeInstance("automatic", FireModeInstance.Type.AUTOMATIC, 600, 5.0F, 100.0F, 1, 0.0F, List.of(), 30)),
            List.of(), FIRE_SOUND, 1.0F, null, new long[] {400L, 1600L, 300L}, 1.0F, block -> false, block -> false);
    public static final GunItem PISTOL = new GunItem("standin_pistol", 400, GunItem.AnimationType.PISTOL,
            List.of(new FireModeInstance("single", FireModeInstance.Type.SINGLE, 400, 4.0F, 60.0F, 1, 0.0F, List.of(), 12)),
            List.of(), FIRE_SOUND, 0.8F, null, new long[] {300L, 1200L, 200L}, 1.0F, block -> false, block -> false);
    public static final GunItem LAUNCHER = new GunItem("standin_launcher", 60, GunItem.AnimationType.RIFLE,
            List.of(new FireModeInstance("single", FireModeInstance.Type.SINGLE, 60, 8.0F, 200.0F, 1, 0.0F, List.of(ROCKET), 1)),
            List.of(ROCKET), FIRE_SOUND, 1.5F, null, new long[] {500L, 2500L, 500L}, 1.0F, block -> false, block -> false);

    @Override
    public void onInitialize() {
        register();
    }

    public static synchronized void register() {
        register(class_7923.field_41172, "standin_gun.fire", FIRE_SOUND);
        register(class_7923.field_41178, "standin_rifle", RIFLE);
        register(class_7923.field_41178, "standin_pistol", PISTOL);
        register(class_7923.field_41178, "standin_launcher", LAUNCHER);
        register(class_7923.field_41178, "standin_rocket", ROCKET);
        register(class_7923.field_41177, "projectile_bullet", ProjectileBulletEntity.TYPE);
    }

    private static <T> void register(class_2378<? super T> registry, String path, T value) {
        class_2960 id = class_2960.method_60655(MODID, path);
        if (!registry.method_10250(id)) {
            class_2378.method_10230(registry, id, value);
        }
    }
}
