package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/// Shared entity and stable-tag target selectors used by combat scans.
public record CombatTargetPolicy(List<String> entityIds,
                                 boolean tagRulesEnabled,
                                 boolean tagsAttackSameFaction,
                                 List<String> includeTags,
                                 List<String> excludeTags) {
    private static final int MAX_ENTITY_IDS = 1024;
    private static final int MAX_TAGS = 256;

    private static final java.util.regex.Pattern TAG_PATTERN =
            java.util.regex.Pattern.compile("[a-zA-Z0-9_.:-]+");

    /**
     * The compact constructor normalizes every list, so the accessors never return null and never
     * exceed the caps. A null list becomes an empty one.
     */
    public CombatTargetPolicy {
        entityIds = cleanEntityIds(entityIds);
        includeTags = cleanTags(includeTags);
        excludeTags = cleanTags(excludeTags);
    }

    /// Conservative defaults with no selectors and tag rules disabled.
    public static CombatTargetPolicy defaults() {
        return new CombatTargetPolicy(List.of(), false, false, List.of(),
                List.of());
    }

    /// Returns whether at least one configured selector can affect targeting.
    public boolean selectorsConfigured() {
        // && binds tighter than ||, so any entity id counts, but include tags count only while tag
        // rules are enabled. Exclude tags alone never make selectors configured.
        return !entityIds.isEmpty() || tagRulesEnabled && !includeTags.isEmpty();
    }

    /// Evaluates an entity id and target tags against the same policy.
    public boolean matchesSelector(String entityId, java.util.Set<String> targetTags) {
        // Either an entity id match or an include tag match is enough. Reject tags are not
        // considered here; callers check them with hasRejectedTag.
        return matchesEntity(entityId) || matchesIncludeTag(targetTags);
    }

    /// Matches an entity id case-insensitively against the configured ids.
    public boolean matchesEntity(String entityId) {
        if (entityId == null || entityId.isBlank()) {
            return false;
        }
        for (String configured : entityIds) {
            // Stored ids are already lowercase, so ignoring case here lets mixed-case input still
            // match.
            if (configured.equalsIgnoreCase(entityId)) {
                return true;
            }
        }
        return false;
    }

    /// Returns whether any configured include tag exactly matches the entity.
    public boolean matchesIncludeTag(java.util.Set<String> targetTags) {
        return tagRulesEnabled && intersectsExact(includeTags, targetTags);
    }

    /// Returns whether any configured reject tag exactly matches the entity.
    public boolean hasRejectedTag(java.util.Set<String> targetTags) {
        return tagRulesEnabled && intersectsExact(excludeTags, targetTags);
    }

    /// Filters selector ids and returns the deterministic bounded form.
    public static List<String> cleanEntityIds(List<String> values) {
        LinkedHashSet<String> clean = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                // Locale.ROOT keeps the lowercasing independent of the default locale. Null
                // entries become empty and are skipped.
                String text = value == null ? "" : value.trim()
                        .toLowerCase(Locale.ROOT);
                if (text.isEmpty()) {
                    continue;
                }
                try {
                    // The return value is unused. Text this call rejects with a RuntimeException
                    // is dropped.
                    net.minecraft.class_2960.method_60654(text);
                    clean.add(text);
                } catch (RuntimeException e) {
                    // Invalid selector text is ignored.
                }
                // Stops at 1024 distinct ids and keeps them in first-seen order. Duplicates do not
                // count toward the cap.
                if (clean.size() >= MAX_ENTITY_IDS) {
                    break;
                }
            }
        }
        return List.copyOf(new ArrayList<>(clean));
    }

    /// Filters stable tag names. Tags intentionally allow only namespaced-id characters.
    public static List<String> cleanTags(List<String> values) {
        LinkedHashSet<String> clean = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                // Unlike ids, tags keep their case, and intersectsExact compares them
                // case-sensitively.
                String text = value == null ? "" : value.trim();
                // A tag longer than 64 characters, or with any character other than a letter,
                // digit, _ . : or -, is dropped.
                if (!text.isEmpty() && text.length() <= 64
                        && TAG_PATTERN.matcher(text).matches()) {
                    clean.add(text);
                }
                if (clean.size() >= MAX_TAGS) {
                    break;
                }
            }
        }
        return List.copyOf(new ArrayList<>(clean));
    }

    private static boolean intersectsExact(List<String> configured,
                                           java.util.Set<String> actual) {
        // If either side is null or empty, nothing matches.
        if (configured == null || configured.isEmpty() || actual == null || actual.isEmpty()) {
            return false;
        }
        for (String value : configured) {
            if (actual.contains(value)) {
                return true;
            }
        }
        return false;
    }
}
