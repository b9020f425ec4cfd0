/*
 * Decides which snapshot settings a ServerAiPolicy lets be edited, and restores the ones it locks.
 * feature normalises a key and maps it by prefix to a Feature. editable checks that feature, and
 * for advanced keys the nested one as well, against policy.allows. preserveDisabled walks the
 * snapshot's public fields and copies each locked value back from the previous snapshot.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;

/** Maps UI field and translation-key names to server-policy features. */
public final class ServerAiFeatureFields {
    private ServerAiFeatureFields() {
    }

    public static ServerAiPolicy.Feature feature(String name) {
        // Strips the screen and tooltip prefixes, removes underscores and dots, and lowercases.
        // For example, screen.tacznpcfire.cover_search_radius becomes coversearchradius, which
        // maps to COVER.
        String key = name.replace("screen.tacznpcfire.", "").replace("tooltip.tacznpcfire.", "").replace("_", "").replace(".", "").toLowerCase(Locale.ROOT);
        // Checks run top to bottom and the first matching prefix wins, so idlesound keys map to
        // HEARING before the idle groups are tried. An unmatched key yields null, which editable
        // treats as unrestricted.
        if (key.startsWith("advanced") || key.equals("stancemode")) {
            return ServerAiPolicy.Feature.ADVANCED_RULES;
        }
        if (key.startsWith("cover")) {
            return ServerAiPolicy.Feature.COVER;
        }
        if (key.startsWith("grenade")) {
            return ServerAiPolicy.Feature.GRENADES;
        }
        if (key.startsWith("sounddetection") || key.startsWith("soundgunshot") || key.startsWith("soundreload") || key.startsWith("soundblock") || key.startsWith("idlesound")) {
            return ServerAiPolicy.Feature.HEARING;
        }
        if (key.startsWith("suppression") || key.startsWith("postsuppression")) {
            return ServerAiPolicy.Feature.SUPPRESSION_FIRE;
        }
        if (key.startsWith("awareness") || key.startsWith("detecttocombat") || key.startsWith("instantcombat") || key.startsWith("closedetection")) {
            return ServerAiPolicy.Feature.AWARENESS;
        }
        if (key.startsWith("tactical") || key.startsWith("allyspacing") || key.startsWith("engagement") || key.startsWith("approachdistance")
                || key.startsWith("retreatdistance") || key.startsWith("retreatfire")) {
            return ServerAiPolicy.Feature.TACTICAL_MOVEMENT;
        }
        if (key.startsWith("idlemovement") || key.startsWith("idlepatrol") || key.startsWith("idlehome") || key.startsWith("idleroute")
                || key.startsWith("idlefacing") || key.startsWith("routepoints")) {
            return ServerAiPolicy.Feature.DW_IDLE;
        }
        if (key.startsWith("idlevisualscan")) {
            return ServerAiPolicy.Feature.CUSTOM_TARGETING;
        }
        if (key.startsWith("factiondefense")) {
            return ServerAiPolicy.Feature.FACTION_ASSIST;
        }
        if (key.startsWith("idlelastseen")) {
            return ServerAiPolicy.Feature.COMBAT_MEMORY;
        }
        return null;
    }

    /**
     * A key is editable only if its own feature is allowed and, for advanced keys, the feature of
     * the remainder is allowed too. For example, advanced_cover_x needs ADVANCED_RULES and COVER,
     * because the remainder _cover_x normalises to coverx.
     */
    public static boolean editable(ServerAiPolicy policy, String key) {
        ServerAiPolicy.Feature feature = feature(key);
        if (feature != null && !policy.allows(feature)) {
            return false;
        }
        String clean = key.replace("screen.tacznpcfire.", "").replace("tooltip.tacznpcfire.", "");
        // Only the test is lowercased, so substring cuts the original spelling. Mixed-case names
        // such as advancedCoverX still give CoverX.
        if (clean.toLowerCase(Locale.ROOT).startsWith("advanced")) {
            ServerAiPolicy.Feature nested = feature(clean.substring("advanced".length()));
            if (nested != null && !policy.allows(nested)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing if either snapshot is null. Otherwise each public instance field whose name is
     * not editable under the policy is overwritten in incoming with the value from previous,
     * discarding changes to locked settings.
     */
    public static void preserveDisabled(TaczNpcFirePolicySnapshot incoming, TaczNpcFirePolicySnapshot previous, ServerAiPolicy policy) {
        if (incoming == null || previous == null) {
            return;
        }
        for (Field field : TaczNpcFirePolicySnapshot.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || editable(policy, WarfareReflection.name(field))) {
                continue;
            }
            try {
                // An IllegalAccessException aborts the copy as IllegalStateException, and fields
                // restored before it keep their new values.
                field.set(incoming, field.get(previous));
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
