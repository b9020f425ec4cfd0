/*
 * Immutable condition rule that tests a combat Context. The compact constructor clamps type to
 * 0..4, turns a non-finite health ratio into 0.5 and clamps it to 0..1, and trims and deduplicates
 * the values, so matches can rely on clean data. matches switches on type: the health rule
 * compares the source's ratio, entity ids and factions compare case-insensitively, and tags
 * compare exactly. Context normalizes its own inputs the same way.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Condition rule matched against a combat context.
 */
public record CombatConditionRule(int type, double healthBelowRatio, List<String> values) {
    public static final int ALWAYS = 0;
    public static final int HEALTH_BELOW = 1;
    public static final int TARGET_ENTITY = 2;
    public static final int TARGET_FACTION = 3;
    public static final int TARGET_TAG = 4;
    public static final int MAX_VALUES = 32;

    /**
     * Out-of-range types are clamped, not rejected: -3 becomes ALWAYS and 9 becomes TARGET_TAG.
     */
    public CombatConditionRule {
        type = normalizeType(type);
        healthBelowRatio = finite(healthBelowRatio, 0.0D, 1.0D, 0.5D);
        values = cleanValues(values);
    }

    public static CombatConditionRule always() {
        return new CombatConditionRule(ALWAYS, 0.5D, List.of());
    }

    public boolean matches(Context context) {
        // A null context means full health and no target, so HEALTH_BELOW matches only when its
        // ratio is 1.0, and every target rule fails.
        Context safeContext = context == null ? Context.empty() : context;
        return switch (type) {
            // Inclusive: a ratio of 0.5 matches a source at exactly half health.
            case HEALTH_BELOW -> safeContext.sourceHealthRatio() <= healthBelowRatio;
            case TARGET_ENTITY -> containsIgnoreCase(values, safeContext.targetEntityId());
            case TARGET_FACTION -> intersectsIgnoreCase(values, safeContext.targetFactions());
            // Tags are case-sensitive, unlike entity ids and factions.
            case TARGET_TAG -> intersectsExact(values, safeContext.targetTags());
            default -> true;
        };
    }

    public static int normalizeType(int value) {
        return Math.max(ALWAYS, Math.min(TARGET_TAG, value));
    }

    public record Context(double sourceHealthRatio, String targetEntityId, Set<String> targetFactions, Set<String> targetTags) {
        public Context {
            // Missing health becomes 1.0 (full), unlike the rule's 0.5 threshold fallback.
            sourceHealthRatio = finite(sourceHealthRatio, 0.0D, 1.0D, 1.0D);
            targetEntityId = clean(targetEntityId, 128);
            // Copies keep the context immutable; Set.copyOf throws on null elements.
            targetFactions = targetFactions == null ? Set.of() : Set.copyOf(targetFactions);
            targetTags = targetTags == null ? Set.of() : Set.copyOf(targetTags);
        }

        public static Context empty() {
            return new Context(1.0D, "", Set.of(), Set.of());
        }
    }

    private static List<String> cleanValues(List<String> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        // LinkedHashSet drops exact duplicates after trimming and keeps first-seen order; case
        // variants stay separate.
        LinkedHashSet<String> cleaned = new LinkedHashSet<>();
        for (String value : source) {
            String clean = clean(value, 128);
            if (!clean.isBlank()) {
                cleaned.add(clean);
            }
            // Checked after adding, so at most MAX_VALUES entries are kept; blank inputs don't
            // count toward it.
            if (cleaned.size() >= MAX_VALUES) {
                break;
            }
        }
        return List.copyOf(new ArrayList<>(cleaned));
    }

    private static boolean containsIgnoreCase(List<String> values, String actual) {
        // A blank actual id never matches.
        return actual != null && !actual.isBlank()
                && values.stream().anyMatch(value -> value.equalsIgnoreCase(actual));
    }

    private static boolean intersectsIgnoreCase(List<String> values, Set<String> actuals) {
        return values.stream().anyMatch(value -> actuals.stream().anyMatch(value::equalsIgnoreCase));
    }

    private static boolean intersectsExact(List<String> values, Set<String> actuals) {
        return values.stream().anyMatch(actuals::contains);
    }

    private static String clean(String value, int maximum) {
        String clean = value == null ? "" : value.trim();
        // Keeps the first maximum characters after trimming; e.g. a 200-character id is cut to
        // 128.
        return clean.length() <= maximum ? clean : clean.substring(0, maximum);
    }

    private static double finite(double value, double minimum, double maximum, double fallback) {
        // NaN and infinities take the fallback before clamping.
        double clean = Double.isFinite(value) ? value : fallback;
        return Math.max(minimum, Math.min(maximum, clean));
    }
}
