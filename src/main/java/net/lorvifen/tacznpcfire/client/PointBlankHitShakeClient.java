package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.TaczNpcFireConfig;
import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * Client-side integration portion of the point-blank hit-shake feature.
 *
 * <p>This class is <em>only</em> responsible for:</p>
 * <ul>
 *   <li>forwarding local-player damage, hurt animation and tick events to the policy</li>
 *   <li>resetting state when no player or level is loaded</li>
 *   <li>adjusting the hurt-camera values the renderer reads</li>
 * </ul>
 *
 * <p>The numeric / lifecycle logic lives in {@link PointBlankHitShakePolicy}.</p>
 */
public final class PointBlankHitShakeClient {
    /**
     * One shared policy whose state belongs to trackedPlayer. It is cleared whenever that player
     * object changes or no player or level is loaded.
     */
    private static final PointBlankHitShakePolicy POLICY = new PointBlankHitShakePolicy();
    private static class_1657 trackedPlayer;

    private PointBlankHitShakeClient() {
    }

    /**
     * The local player has just been damaged. Forwards the hit to the policy together
     * with whether the attacker holds a point-blank gun.
     */
    public static void onDamage(class_1309 target, class_1282 source) {
        class_1657 player = currentPlayer();
        // Only hits on the local player feed the policy. A null player, as before a level loads,
        // is ignored even when target is also null.
        if (target != player || player == null) {
            return;
        }
        track(player);
        // The weapon check runs now, so the item the attacker holds at the moment of the hit
        // decides it.
        POLICY.onDamage(isPointBlankHit(source), intervalTicks());
    }

    /**
     * The local player's hurt animation has just been triggered.
     */
    public static void onHurtAnimation(class_1657 target, float vanillaYaw) {
        class_1657 player = currentPlayer();
        if (target != player || player == null) {
            return;
        }
        track(player);
        POLICY.onHurtAnimation(vanillaYaw, intervalTicks());
    }

    /**
     * Advances the shake one client tick using the *current* config interval.
     */
    public static void tick(class_310 minecraft) {
        class_1657 player = minecraft == null ? null : minecraft.field_1724;
        // Reset when no player or level is loaded.
        if (player == null || minecraft.field_1687 == null) {
            reset();
            return;
        }
        track(player);
        POLICY.tick(intervalTicks());
    }

    /**
     * Hurt-camera reads; values for anything other than the tracked local player
     * pass through unchanged.
     */
    public static int cameraHurtTime(class_1309 entity, int vanillaValue) {
        return isTrackedCameraEntity(entity)
                ? POLICY.cameraHurtTime(vanillaValue, intervalTicks())
                : vanillaValue;
    }

    public static int cameraHurtDuration(class_1309 entity, int vanillaValue) {
        return isTrackedCameraEntity(entity)
                ? POLICY.cameraHurtDuration(vanillaValue, intervalTicks())
                : vanillaValue;
    }

    public static float cameraHurtDirection(class_1309 entity, float vanillaValue) {
        return isTrackedCameraEntity(entity)
                ? POLICY.cameraHurtDirection(vanillaValue, intervalTicks())
                : vanillaValue;
    }

    private static boolean isTrackedCameraEntity(class_1309 entity) {
        class_1657 player = currentPlayer();
        // The entity must be both the current player and the tracked one. A new player object
        // keeps vanilla camera values until an event or tick tracks it.
        if (entity == null || entity != player || entity != trackedPlayer) {
            return false;
        }
        // An interval of zero or less turns the feature off. Clearing here also drops a shake that
        // was running when the config changed.
        if (intervalTicks() <= 0) {
            POLICY.clear();
            return false;
        }
        return POLICY.active();
    }

    /**
     * Returns {@code true} iff {@code source}'s attacker, or else its direct entity, is a
     * living entity whose main-hand item passes {@link ManagedWeaponClassifier#isPointBlankGun}.
     */
    private static boolean isPointBlankHit(class_1282 source) {
        if (source == null) {
            return false;
        }
        // The attacker comes first. The direct entity is consulted only when the attacker is
        // missing or not a living entity.
        class_1309 shooter = VanillaRuntimeAccess.damageEntity(source) instanceof class_1309 living
                ? living
                : VanillaRuntimeAccess.damageDirectEntity(source) instanceof class_1309 direct
                ? direct
                : null;
        return shooter != null && ManagedWeaponClassifier.isPointBlankGun(shooter.method_6047());
    }

    private static int intervalTicks() {
        return TaczNpcFireConfig.pointBlankHitShakeIntervalTicks();
    }

    private static class_1657 currentPlayer() {
        class_310 minecraft = class_310.method_1551();
        return minecraft == null ? null : minecraft.field_1724;
    }

    private static void track(class_1657 player) {
        // The same instance keeps its state. A different player object starts from a cleared
        // policy instead of inheriting the old shake.
        if (trackedPlayer == player) {
            return;
        }
        trackedPlayer = player;
        POLICY.clear();
    }

    private static void reset() {
        trackedPlayer = null;
        POLICY.clear();
    }
}
