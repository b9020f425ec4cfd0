package net.lorvifen.tacznpcfire.weapon;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.fabric.platform.ServerLifecycleHooks;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * The program started as the loader starts it (every "main" entrypoint, the gun mods' stand-ins
 * among them) unless an earlier test started it, the running stand-in server (or a new one), and
 * plain mobs to hold guns and be shot at.
 */
public final class GunTestHost {
    private static final class_1299<Mob> MOB = class_1299.class_1300.method_5903(Mob::new, class_1311.field_6302)
            .method_17687(0.6F, 1.8F).method_5905("gun_test_mob");
    private static MinecraftServer server;

    private GunTestHost() {
    }

    public static synchronized class_3218 level() {
        if (server == null || !server.method_3806()) {
            if (TaczNpcFireMod.get() == null) {
                List<ModInitializer> initializers = FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class);
                initializers.forEach(ModInitializer::onInitialize);
            }
            server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                server = new MinecraftServer(null);
                server.start();
            }
        }
        return server.method_30002();
    }

    public static MinecraftServer server() {
        level();
        return server;
    }

    /** A mob at (x, y, z) looking along +z, holding the gun (empty for none) in its main hand. */
    public static Mob spawn(double x, double y, double z, class_1799 gun) {
        class_3218 level = level();
        Mob mob = new Mob(MOB, level);
        mob.method_5808(x, y, z, 0.0F, 0.0F);
        mob.method_6122(class_1268.field_5808, gun);
        level.method_8649(mob);
        return mob;
    }

    /** The request a managed NPC makes for one shot at the target's middle. */
    public static ManagedGunShotRequest aimAt(Mob npc, class_1297 target, class_1799 gun, boolean customDamage, double damage) {
        class_243 eyes = npc.method_33571();
        class_243 middle = new class_243(target.method_23317(), target.method_23318() + target.method_17682() / 2.0D,
                target.method_23321());
        class_243 delta = middle.method_1020(eyes);
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_1352, delta.field_1350));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.field_1351,
                Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350)));
        return new ManagedGunShotRequest(npc, target, gun, eyes, delta.method_1029(), pitch, yaw, true, customDamage,
                damage, 0L, 42L);
    }

    /** Ticks the server until the condition holds, at most the given number of ticks. */
    public static void tickUntil(java.util.function.BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            server().tick();
        }
    }

    public static final class Mob extends class_1308 {
        Mob(class_1299<? extends Mob> type, class_1937 level) {
            super(type, level);
        }
    }
}
