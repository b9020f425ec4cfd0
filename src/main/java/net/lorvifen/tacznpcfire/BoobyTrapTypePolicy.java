/*
 * Encodes booby-trap types 0 to 4 as bits 1 << type in an availability mask, and decides which
 * types a target offers, what defaults a chosen type gets and what blocks activation.
 * availableTypes builds the mask from the target's capabilities, and supports tests a type index
 * against it. applyPreset rewrites a snapshot in place: it arms action types at once, arms
 * password types only when hasUsablePassword allows it, then calls normalize. requirementError
 * reuses supports and hasUsablePassword to return a language key for the first unmet requirement,
 * or an empty string.
 */
package net.lorvifen.tacznpcfire;

/**
 * Pure rules for booby-trap type availability, presets and activation requirements.
 */
public final class BoobyTrapTypePolicy {
    /**
     * Bit n belongs to type n because supports tests 1 << type: door is type 0, instant explosion
     * 1, container 2, delayed explosion 3 and grenade 4.
     */
    public static final int MASK_PASSWORD_DOOR = 1;
    public static final int MASK_INSTANT_EXPLOSION = 1 << 1;
    public static final int MASK_PASSWORD_CONTAINER = 1 << 2;
    public static final int MASK_DELAYED_EXPLOSION = 1 << 3;
    public static final int MASK_LRT_GRENADE = 1 << 4;
    /**
     * Union of all five bits, which is 31.
     */
    public static final int MASK_ALL = MASK_PASSWORD_DOOR | MASK_INSTANT_EXPLOSION | MASK_PASSWORD_CONTAINER
            | MASK_DELAYED_EXPLOSION | MASK_LRT_GRENADE;

    private BoobyTrapTypePolicy() {
    }

    /**
     * This form never includes the grenade bit.
     */
    public static int availableTypes(boolean doorTarget, boolean containerTarget) {
        return availableTypes(doorTarget, containerTarget, false);
    }

    public static int availableTypes(boolean doorTarget, boolean containerTarget, boolean lrtAvailable) {
        // Both explosion types are offered on every target; e.g. a door target with grenades
        // available yields 2 | 8 | 1 | 16 = 27.
        int mask = MASK_INSTANT_EXPLOSION | MASK_DELAYED_EXPLOSION;
        if (doorTarget) {
            mask |= MASK_PASSWORD_DOOR;
        }
        if (containerTarget) {
            mask |= MASK_PASSWORD_CONTAINER;
        }
        if (lrtAvailable) {
            mask |= MASK_LRT_GRENADE;
        }
        return mask;
    }

    public static boolean supports(int availableTypes, int type) {
        // The range check runs before the shift, so negative or large types are rejected; e.g.
        // type 5 fails even against MASK_ALL, and type 3 with mask 10 tests 10 & 8, which passes.
        return type >= 0 && type <= 4
                && (availableTypes & (1 << type)) != 0;
    }

    public static void applyPreset(BoobyTrapSnapshot snapshot, int nextType) {
        if (snapshot == null) {
            return;
        }
        // Read before type is overwritten so the password-to-password check sees the old type.
        int previousType = snapshot.type;
        // Switching between the two password trap types keeps the existing password settings.
        boolean crossPasswordTransition = BoobyTrapSnapshot.isPasswordType(previousType)
                && BoobyTrapSnapshot.isPasswordType(nextType);
        snapshot.type = nextType;
        snapshot.enabled = true;
        snapshot.clearPassword = false;

        // Types 1, 3 and 4 reset every explosion, knockback and effect setting and are armed
        // immediately, with no password check.
        if (isActionType(nextType)) {
            snapshot.armed = true;
            snapshot.ownerBypass = false;
            snapshot.explosionPower = 4.0F;
            snapshot.explosionBlockDamage = false;
            snapshot.explosionFire = false;
            snapshot.oneShot = true;
            snapshot.cooldownSeconds = 10;
            snapshot.removeBlockAfterTrigger = false;
            snapshot.knockbackEnabled = false;
            snapshot.knockbackTarget = 0;
            snapshot.knockbackHorizontal = 1.8F;
            snapshot.knockbackVertical = 0.8F;
            snapshot.effectRadius = 6.0F;
            snapshot.effectTarget = 0;
            snapshot.effectParticles = true;
            snapshot.potionEffects.clear();
            // Only type 3 gets warnings and a 60-tick delay; the other action types get delay 0,
            // which requirementError rejects only for type 3.
            snapshot.warningSound = nextType == 3;
            snapshot.warningParticles = nextType == 3;
            snapshot.delayTicks = nextType == 3 ? 60 : 0;
            if (nextType == 4) {
                // Grenade fields are reset only for type 4, and the first available throwable id
                // wins over the fixed fallback.
                snapshot.grenadeThrowableId = firstThrowable(snapshot, "lrtactical:m67");
                snapshot.grenadeFuseTicks = 100;
                snapshot.grenadePower = 1.1F;
                snapshot.grenadeAngle = 65.0F;
                snapshot.grenadeLaunchMode = 0;
                snapshot.grenadeYaw = 0.0F;
                snapshot.grenadePitch = 0.0F;
                snapshot.grenadeCount = 1;
            }
        } else {
            snapshot.ownerBypass = true;
            // Attempt and failure settings are reset unless both the old and new types are
            // password types.
            if (!crossPasswordTransition) {
                snapshot.passwordMode = 0;
                snapshot.caseSensitive = true;
                snapshot.maxAttempts = 3;
                snapshot.attemptWindowSeconds = 30;
                snapshot.lockoutSeconds = 10;
                snapshot.failureAction = 0;
                snapshot.failureDamage = 6.0F;
                snapshot.failureExplosionPower = 3.0F;
                snapshot.failureBlockDamage = false;
                snapshot.failureFire = false;
                snapshot.failureRemovesTrap = false;
            }
            // Door behaviour fields are set only for type 0.
            if (nextType == 0) {
                snapshot.entranceMode = 0;
                snapshot.exitPolicy = 0;
                snapshot.closeMode = 1;
                snapshot.autoCloseSeconds = 5;
            }
            // Runs after type is updated and clearPassword is set false, since hasUsablePassword
            // reads both.
            snapshot.armed = hasUsablePassword(snapshot);
        }
        snapshot.normalize();
    }

    /** A new password input takes precedence over an already configured password. */
    public static boolean hasUsablePassword(BoobyTrapSnapshot snapshot) {
        // A clearPassword request overrides any existing or pending password.
        if (snapshot == null || !BoobyTrapSnapshot.isPasswordType(snapshot.type) || snapshot.clearPassword) {
            return false;
        }
        // Non-empty pending input is checked against the current passwordMode; null or empty input
        // falls back to whether a password is already configured.
        if (snapshot.passwordChange != null && !snapshot.passwordChange.isEmpty()) {
            return BoobyTrapPassword.valid(snapshot.passwordChange, snapshot.passwordMode);
        }
        return snapshot.passwordConfigured;
    }

    /** Returns a language key describing why a snapshot cannot be activated, or an empty string. */
    public static String requirementError(BoobyTrapSnapshot snapshot) {
        if (snapshot == null) {
            return "message.tacznpcfire.booby_trap.invalid_target";
        }
        // Door and container types each get their own key here; any other unsupported type gets
        // the generic target key.
        if (!supports(snapshot.availableTypes, snapshot.type)) {
            if (snapshot.type == 0) {
                return "message.tacznpcfire.booby_trap.door_required";
            }
            return snapshot.type == 2
                    ? "message.tacznpcfire.booby_trap.container_required"
                    : "message.tacznpcfire.booby_trap.invalid_target";
        }
        if (BoobyTrapSnapshot.isPasswordType(snapshot.type)) {
            // Runs before the hasUsablePassword check so that a malformed new password reports
            // invalid_password rather than password_required.
            if (snapshot.passwordChange != null && !snapshot.passwordChange.isEmpty()
                    && !BoobyTrapPassword.valid(snapshot.passwordChange, snapshot.passwordMode)) {
                return "message.tacznpcfire.booby_trap.invalid_password";
            }
            if (!hasUsablePassword(snapshot)) {
                return "message.tacznpcfire.booby_trap.password_required";
            }
            return "";
        }
        // Type 1 has no extra requirement and falls through to the empty string.
        if (snapshot.type == 3 && snapshot.delayTicks <= 0) {
            return "message.tacznpcfire.booby_trap.delay_required";
        }
        if (snapshot.type == 4 && (snapshot.grenadeThrowableId == null
                || snapshot.grenadeThrowableId.isBlank())) {
            return "message.tacznpcfire.booby_trap.grenade_required";
        }
        return "";
    }

    public static boolean isExplosionType(int type) {
        return type == 1
                || type == 3;
    }

    public static boolean isActionType(int type) {
        return isExplosionType(type) || type == 4;
    }

    private static String firstThrowable(BoobyTrapSnapshot snapshot, String fallback) {
        // Only the first entry is considered; a null or blank first entry uses the fallback even
        // when later entries exist.
        if (snapshot != null && !snapshot.availableThrowableIds.isEmpty()) {
            String candidate = snapshot.availableThrowableIds.get(0);
            if (candidate != null && !candidate.isBlank()) {
                return candidate;
            }
        }
        return fallback;
    }
}
