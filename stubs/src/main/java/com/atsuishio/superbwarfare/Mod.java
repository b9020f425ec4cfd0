// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): the mod's start (registers its hand
// guns) and the event bus it posts on. Being a NeoForge-style mod it posts to the game's event bus;
// on this Fabric platform that bus is the host's shim (WarfarePlatform.EVENT_BUS), found by name at
// first use. Without the host the events go nowhere.
package com.atsuishio.superbwarfare;

import com.atsuishio.superbwarfare.data.gun.FireMode;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.GunType;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.item.gun.GunGeoItem;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class Mod implements ModInitializer {
    public static final String MODID = "superbwarfare";
    private static final String HOST_BUS_OWNER = "net.lorvifen.warfare.fabric.platform.WarfarePlatform";

    public static final GunItem RIFLE = new GunGeoItem(Map.of(GunProp.GUN_TYPE, GunType.RIFLE, GunProp.MAGAZINE, 30,
            GunProp.RPM, 600, GunProp.DAMAGE, 6.0F, GunProp.VELOCITY, 12.0F), List.of(FireMode.AUTO, FireMode.SEMI));
    public static final GunItem HANDGUN = new GunGeoItem(Map.of(GunProp.GUN_TYPE, GunType.HANDGUN, GunProp.MAGAZINE, 12,
            GunProp.RPM, 400, GunProp.DAMAGE, 4.0F, GunProp.VELOCITY, 8.0F, GunProp.EMPTY_RELOAD_TIME, 40,
            GunProp.NORMAL_RELOAD_TIME, 30), List.of(FireMode.SEMI));

    private static boolean registered;
    private static MethodHandle hostPost;
    private static boolean hostLooked;

    @Override
    public void onInitialize() {
        register();
    }

    /** Registers once; later calls do nothing. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MODID, "standin_rifle"), RIFLE);
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MODID, "standin_handgun"), HANDGUN);
        class_2378.method_10230(class_7923.field_41177, class_2960.method_60655(MODID, "projectile"), ProjectileEntity.TYPE);
    }

    /** Posts an event on the game's event bus (see the head comment). */
    public static void postEvent(Object event) {
        MethodHandle post = hostPost();
        if (post == null) {
            return;
        }
        try {
            post.invoke(event);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Event bus failed on " + event, failure);
        }
    }

    private static synchronized MethodHandle hostPost() {
        if (!hostLooked) {
            hostLooked = true;
            try {
                Class<?> owner = Class.forName(HOST_BUS_OWNER, true, Mod.class.getClassLoader());
                Object bus = owner.getField("EVENT_BUS").get(null);
                hostPost = MethodHandles.publicLookup()
                        .findVirtual(bus.getClass(), "post", MethodType.methodType(Object.class, Object.class))
                        .bindTo(bus);
            } catch (ReflectiveOperationException | LinkageError absent) {
                hostPost = null;
            }
        }
        return hostPost;
    }
}
