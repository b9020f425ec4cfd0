// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): GunItem, a gun with its fire modes, magazine, reload
// phases, sounds and hit-scan block rules. Rounds are kept per fire mode in the stack's custom data.
package com.vicmatskiv.pointblank.item;

import java.util.List;
import java.util.function.Predicate;

import com.vicmatskiv.pointblank.Config;
import com.vicmatskiv.pointblank.feature.FireModeFeature;
import com.vicmatskiv.pointblank.util.HitScan;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3414;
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

    private final String name;
    private final int rpm;
    private final AnimationType animationType;
    private final List<FireModeInstance> fireModes;
    private final List<AmmoItem> compatibleAmmo;
    private final class_3414 fireSound;
    private final float fireSoundVolume;
    private final Explosion explosion;
    private final long[] reloadPhaseMs;
    private final float hitScanDamageModifier;
    private final Predicate<class_2248> destroyBlockByHitScan;
    private final Predicate<class_2248> passThroughBlocksByHitScan;
    private boolean enabled = true;

    /** reloadPhaseMs: preparing, one reloading iteration, completing. */
    public GunItem(String name, int rpm, AnimationType animationType, List<FireModeInstance> fireModes,
                   List<AmmoItem> compatibleAmmo, class_3414 fireSound, float fireSoundVolume, Explosion explosion,
                   long[] reloadPhaseMs, float hitScanDamageModifier,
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

    public float getHitScanDamageModifier() {
        return hitScanDamageModifier;
    }

    /**
     * Milliseconds of one reload phase (RELOADING: of one iteration) for this gun; clientState is
     * the client's view of the gun and plays no part on the server.
     */
    public long getReloadingCooldownTime(ReloadPhase phase, class_1309 entity, Object clientState, class_1799 stack) {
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
}
