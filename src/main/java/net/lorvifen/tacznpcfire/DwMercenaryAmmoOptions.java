/*
 * Registers two config values, per-gun magazine size overrides in the guns section and a
 * post-combat idle toggle in the mercenary section. Its getters fail fast if registration has not
 * happened.
 */
package net.lorvifen.tacznpcfire;

import java.util.List;

import net.lorvifen.tacznpcfire.weapon.ManagedGunMagazinePolicy;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class DwMercenaryAmmoOptions {
    private static ModConfigSpec.ConfigValue<List<? extends String>> overrides;
    private static ModConfigSpec.BooleanValue skipIdle;

    private DwMercenaryAmmoOptions() {
    }

    public static void register(ModConfigSpec.Builder builder) {
        // Each push is matched by a pop, so later definitions return to the builder's earlier
        // path.
        builder.push("guns");
        overrides = builder
                .comment("DW NPC TaCZ capacity per gun-pack ID, e.g. pack:minigun=600; finite reserve still applies.")
                .defineListAllowEmpty("magazineSizeOverrides", List.of(), ManagedGunMagazinePolicy::validEntry);
        builder.pop();
        builder.push("mercenary");
        skipIdle = builder.comment("Resume hired NPC movement instead of targetless investigation after combat. Default false.")
                .define("skipPostCombatIdle", false);
        builder.pop();
    }

    private static void ensureRegistered() {
        // Throws rather than returning a default while the spec or either value is still null.
        if (TaczNpcFireConfig.SPEC == null || overrides == null || skipIdle == null) {
            throw new IllegalStateException("DW mercenary/ammunition options were not registered");
        }
    }

    public static List<? extends String> magazineOverrides() {
        ensureRegistered();
        return overrides.get();
    }

    public static boolean skipPostCombatIdle() {
        ensureRegistered();
        return skipIdle.get();
    }
}
