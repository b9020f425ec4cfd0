package net.lorvifen.tacznpcfire.weapon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.tacznpcfire.ModStart;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/** Plain mobs on the stand-in server's level (see ModStart) to hold guns and be shot at. */
public final class GunTestHost {
    private static final class_1299<Mob> MOB = class_1299.class_1300.method_5903(Mob::new, class_1311.field_6302)
            .method_17687(0.6F, 1.8F).method_5905("gun_test_mob");

    private GunTestHost() {
    }

    /** A mob at (x, y, z) looking along +z, holding the gun (empty for none) in its main hand. */
    public static Mob spawn(double x, double y, double z, class_1799 gun) {
        class_3218 level = ModStart.server().method_30002();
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

    /** A mob at (x, 64, z) holding the gun with the rounds loaded, and a bare mob 6 blocks ahead of it. */
    public static Lane lane(ManagedGunAdapter adapter, class_1799 gun, int rounds, double x, double z) {
        Lane lane = new Lane(spawn(x, 64.0D, z, gun), spawn(x, 64.0D, z + 6.0D, class_1799.field_8037));
        assertTrue(adapter.setLoadedRounds(gun, rounds));
        return lane;
    }

    public record Lane(Mob npc, Mob target) {
        public ManagedGunShotRequest aim(class_1799 gun, boolean customDamage, double damage) {
            return aimAt(npc, target, gun, customDamage, damage);
        }

        /** The target's health once the shot has landed (the server ticked until then, at most 5 ticks). */
        public float targetHealth() {
            for (int i = 0; i < 5 && target.method_6032() >= 20.0F; i++) {
                ModStart.server().tick();
            }
            return target.method_6032();
        }
    }

    /** Whether the mod heard a gunshot of this shooter around it. */
    public static boolean heardShotOf(class_1297 shooter) {
        return TaczNpcFireMod.vehicleHearingStimuli(ModStart.server().method_30002(), shooter.method_23317(),
                shooter.method_23318(), shooter.method_23321(), 16.0D, System.currentTimeMillis()).stream()
                .anyMatch(heard -> heard.sourceEntityId() == shooter.method_5628() && heard.type() == 0);
    }

    public static final class Mob extends class_1308 {
        Mob(class_1299<? extends Mob> type, class_1937 level) {
            super(type, level);
        }
    }
}
