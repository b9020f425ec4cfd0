// Stand-in for PointBlank 2.x (mod.pbj): GunItem, a gun with its fire modes, magazine, reload
// phases, sounds and hit-scan block rules. Rounds are kept per fire mode in the stack's custom data.
// fire() is a shot of the holder's own (a player's): rate, rounds, hit-scan along the look (or a
// projectile), the fire sound.
package mod.pbj.item;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import mod.pbj.Config;
import mod.pbj.client.GunClientState;
import mod.pbj.entity.ProjectileLike;
import mod.pbj.feature.FireModeFeature;
import mod.pbj.feature.SoundFeature;
import mod.pbj.util.HitScan;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3414;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class GunItem extends class_1792 {
    public enum AnimationType {
        PISTOL,
        RIFLE
    }

    public enum ReloadPhase {
        PREPARING,
        RELOADING,
        COMPLETETING
    }

    /** What an explosive gun's hit sets off. */
    public record Explosion(float radius) {
    }

    private static final String FIRE_MODE = "fire_mode";
    private static final String LAST_FIRE = "last_fire_ms";

    private final String name;
    private final int rpm;
    private final AnimationType animationType;
    private final List<FireModeInstance> fireModes;
    private final List<AmmoItem> compatibleAmmo;
    private final class_3414 fireSound;
    private final float fireSoundVolume;
    private final Explosion explosion;
    private final long[] reloadPhaseMs;
    private final int maxAmmoPerReloadIteration;
    private final float hitScanDamageModifier;
    private final Predicate<class_2248> destroyBlockByHitScan;
    private final Predicate<class_2248> passThroughBlocksByHitScan;
    private boolean enabled = true;

    /** reloadPhaseMs: preparing, one reloading iteration, completing. */
    public GunItem(String name, int rpm, AnimationType animationType, List<FireModeInstance> fireModes,
                   List<AmmoItem> compatibleAmmo, class_3414 fireSound, float fireSoundVolume, Explosion explosion,
                   long[] reloadPhaseMs, int maxAmmoPerReloadIteration, float hitScanDamageModifier,
                   Predicate<class_2248> destroyBlockByHitScan, Predicate<class_2248> passThroughBlocksByHitScan) {
        super(new class_1792.class_1793().method_7889(1));
        this.name = name;
        this.rpm = rpm;
        this.animationType = animationType;
        this.fireModes = List.copyOf(fireModes);
        this.compatibleAmmo = List.copyOf(compatibleAmmo);
        this.fireSound = fireSound;
        this.fireSoundVolume = fireSoundVolume;
        this.explosion = explosion;
        this.reloadPhaseMs = reloadPhaseMs.clone();
        this.maxAmmoPerReloadIteration = maxAmmoPerReloadIteration;
        this.hitScanDamageModifier = hitScanDamageModifier;
        this.destroyBlockByHitScan = destroyBlockByHitScan;
        this.passThroughBlocksByHitScan = passThroughBlocksByHitScan;
    }

    private static class_2487 tag(class_1799 stack) {
        return stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
    }

    /** The fire mode chosen on the stack, or null while none was chosen. */
    public static FireModeInstance getFireModeInstance(class_1799 stack) {
        String chosen = tag(stack).method_10558(FIRE_MODE);
        for (FireModeInstance mode : getFireModes(stack)) {
            if (mode.getName().equals(chosen)) {
                return mode;
            }
        }
        return null;
    }

    public static List<FireModeInstance> getFireModes(class_1799 stack) {
        return stack.method_7909() instanceof GunItem gun ? gun.fireModes : List.of();
    }

    public static int getAmmo(class_1799 stack, FireModeInstance mode) {
        return tag(stack).method_10550("ammo_" + mode.getName());
    }

    public static void setAmmo(class_1799 stack, FireModeInstance mode, int ammo) {
        class_9279.method_57452(class_9334.field_49628, stack, tag -> tag.method_10569("ammo_" + mode.getName(), ammo));
    }

    /** The chosen fire mode, else the first. */
    public static FireModeInstance selectedOrFirst(class_1799 stack) {
        FireModeInstance mode = getFireModeInstance(stack);
        List<FireModeInstance> modes = getFireModes(stack);
        return mode != null ? mode : modes.isEmpty() ? null : modes.get(0);
    }

    public String getName() {
        return name;
    }

    public int getRpm() {
        return rpm;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    public List<AmmoItem> getCompatibleAmmo() {
        return compatibleAmmo;
    }

    public class_3414 getFireSound() {
        return fireSound;
    }

    public float getFireSoundVolume() {
        return fireSoundVolume;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMaxAmmoCapacity(class_1799 stack, FireModeInstance mode) {
        return mode.getMaxAmmoCapacity();
    }

    public int getMaxAmmoPerReloadIteration() {
        return maxAmmoPerReloadIteration;
    }

    public float getHitScanDamageModifier() {
        return hitScanDamageModifier;
    }

    /** Milliseconds of one reload phase (RELOADING: of one iteration) for this gun. */
    public long getReloadingCooldownTime(ReloadPhase phase, class_1309 entity, GunClientState state, class_1799 stack) {
        return reloadPhaseMs[phase.ordinal()];
    }

    private Predicate<class_2248> getDestroyBlockByHitScanPredicate() {
        return destroyBlockByHitScan;
    }

    private Predicate<class_2248> getPassThroughBlocksByHitScanPredicate() {
        return passThroughBlocksByHitScan;
    }

    /**
     * Deals the gun's damage (times the headshot modifier on a head hit) to what a hit-scan ray or a
     * projectile reached; an explosive gun also sets off its explosion there.
     */
    public void hurtEntity(class_1309 shooter, class_3966 hit, class_1297 projectile, class_1799 stack) {
        class_1297 target = hit.method_17782();
        double damage = FireModeFeature.getDamage(stack);
        if (target instanceof class_1309 living && HitScan.isHeadshot(living, hit.method_17784())) {
            damage *= Config.headshotDamageModifier;
        }
        target.method_5643(new class_1282("pointblank.gun", projectile != null ? projectile : shooter, shooter), (float) damage);
        if (explosion != null) {
            class_243 at = hit.method_17784();
            shooter.method_37908().method_8537(shooter, at.field_1352, at.field_1351, at.field_1350, explosion.radius(),
                    false, class_1937.class_7867.field_40888);
        }
    }

    /** The holder's own shot; false when no round, the fire rate or the gun refuses it. */
    public boolean fire(class_1657 player, class_1799 stack) {
        FireModeInstance mode = selectedOrFirst(stack);
        class_1937 level = player.method_37908();
        long now = System.currentTimeMillis();
        if (mode == null || !enabled || level.field_9236 || getAmmo(stack, mode) <= 0
                || now - tag(stack).method_10537(LAST_FIRE) < 60_000L / Math.max(1, mode.getRpm() > 0 ? mode.getRpm() : rpm)) {
            return false;
        }
        AmmoItem projectileAmmo = mode.getActualAmmo().stream().filter(ammo -> ammo.isHasProjectile() && ammo.isEnabled())
                .findFirst().orElse(null);
        class_243 eyes = player.method_33571();
        if (projectileAmmo != null) {
            ProjectileLike projectile = projectileAmmo.createProjectile(player, eyes.field_1352, eyes.field_1351, eyes.field_1350);
            projectile.launchAtLookTarget(player, 0.0D, UUID.randomUUID().getMostSignificantBits());
            level.method_8649((class_1297) projectile);
        } else {
            class_3966 hit = traceEntity(player, eyes, eyes.method_1019(player.method_5720().method_1021(mode.getMaxShootingDistance())));
            if (hit != null) {
                hurtEntity(player, hit, null, stack);
            }
        }
        int ammo = getAmmo(stack, mode) - 1;
        class_9279.method_57452(class_9334.field_49628, stack, tag -> {
            tag.method_10569("ammo_" + mode.getName(), ammo);
            tag.method_10544(LAST_FIRE, now);
        });
        SoundFeature.playFireSound(player, stack);
        return true;
    }

    private static class_3966 traceEntity(class_1309 shooter, class_243 start, class_243 end) {
        class_1937 level = shooter.method_37908();
        class_3965 block = level.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, shooter));
        if (block.method_17783() != class_239.class_240.field_1333) {
            end = block.method_17784();
        }
        class_3966 nearest = null;
        class_238 path = new class_238(start.field_1352, start.field_1351, start.field_1350,
                end.field_1352, end.field_1351, end.field_1350).method_1014(1.0D);
        for (class_1297 candidate : level.method_8335(shooter, path)) {
            if (!candidate.method_5863()) {
                continue;
            }
            class_243 point = candidate.method_5829().method_1014(0.3D).method_992(start, end).orElse(null);
            if (point != null && (nearest == null || start.method_1025(point) < start.method_1025(nearest.method_17784()))) {
                nearest = new class_3966(candidate, point);
            }
        }
        return nearest;
    }
}
