/*
 * Keeps an editable copy of a combat condition rule for the client editor and turns it back into a
 * rule with toRule. The constructor loads the rule's values into one of three lists chosen by its
 * type, and the other two start empty. Each list is kept on its own, so a value edited under one
 * type is not lost when the type changes and later changes back. Every value path goes through
 * cleanValue and cleanValues, which hold the limits of 128 characters per value and 32 distinct
 * values per list.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.tacznpcfire.CombatConditionRule;

/**
 * Client-side draft state for the condition editor. It mutates only its own
 * copy of the rule.
 */
final class CombatConditionEditorDraft {
    private int type;
    private double healthBelowRatio;
    private List<String> entityIds = List.of();
    private List<String> factionIds = List.of();
    private List<String> targetTags = List.of();

    CombatConditionEditorDraft(CombatConditionRule rule) {
        // A null rule is replaced by CombatConditionRule.always(), so the draft never has to
        // handle a missing rule.
        CombatConditionRule safe = rule == null ? CombatConditionRule.always() : rule;
        this.type = safe.type();
        this.healthBelowRatio = safe.healthBelowRatio();
        // Only the list that matches the rule's type is filled. For any other type, all three
        // lists stay empty.
        switch (type) {
            case 2 -> entityIds = cleanValues(safe.values());
            case 3 -> factionIds = cleanValues(safe.values());
            case 4 -> targetTags = cleanValues(safe.values());
            default -> {
            }
        }
    }

    int type() {
        return type;
    }

    void setType(int value) {
        // The value is passed through CombatConditionRule.normalizeType rather than stored as
        // given.
        type = CombatConditionRule.normalizeType(value);
    }

    double healthBelowRatio() {
        return healthBelowRatio;
    }

    /**
     * The percent is clamped to 0–100 and stored as a ratio. For example, 75 gives 0.75, 150 gives
     * 1.0, and NaN or infinity falls back to 50, which gives 0.5.
     */
    void setHealthBelowPercent(double percent) {
        double safe = Double.isFinite(percent) ? percent : 50.0D;
        healthBelowRatio = Math.max(0.0D, Math.min(100.0D, safe)) / 100.0D;
    }

    List<String> activeValues() {
        return switch (type) {
            case 2 -> entityIds;
            case 3 -> factionIds;
            case 4 -> targetTags;
            default -> List.of();
        };
    }

    /**
     * Replacing the values while the type holds no list does nothing. Values passed in are
     * trimmed, truncated, de-duplicated and capped at 32.
     */
    void replaceActiveValues(List<String> values) {
        List<String> clean = cleanValues(values);
        switch (type) {
            case 2 -> entityIds = clean;
            case 3 -> factionIds = clean;
            case 4 -> targetTags = clean;
            default -> {
            }
        }
    }

    void toggleActiveValue(String value, List<String> orderedOptions) {
        String clean = cleanValue(value);
        // Only value-based condition types (2 and above) carry a value list.
        if (clean.isBlank() || type < 2) {
            return;
        }
        Set<String> selected = new LinkedHashSet<>(activeValues());
        // An existing value is removed. A new value is added only while fewer than 32 are
        // selected, so toggling at the cap silently does nothing.
        if (!selected.remove(clean)) {
            if (selected.size() >= 32) {
                return;
            }
            selected.add(clean);
        }
        // The list is rebuilt with values found in orderedOptions first, in that order, and the
        // rest after in their earlier order. For example, with [b] selected and options [a, b, c],
        // toggling a gives [a, b].
        List<String> ordered = new ArrayList<>();
        if (orderedOptions != null) {
            for (String option : orderedOptions) {
                String cleanOption = cleanValue(option);
                if (selected.remove(cleanOption)) {
                    ordered.add(cleanOption);
                }
            }
        }
        ordered.addAll(selected);
        replaceActiveValues(ordered);
    }

    CombatConditionRule toRule() {
        // Only the list for the current type goes into the rule, so values kept for other types
        // are dropped.
        return new CombatConditionRule(type, healthBelowRatio, activeValues());
    }

    private static List<String> cleanValues(List<String> input) {
        if (input == null || input.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String value : input) {
            String clean = cleanValue(value);
            if (!clean.isBlank()) {
                values.add(clean);
            }
            // The check comes after the add, so the loop stops once the 32nd distinct value is
            // kept.
            if (values.size() >= 32) {
                break;
            }
        }
        return List.copyOf(values);
    }

    private static String cleanValue(String value) {
        // Null becomes an empty string. Trimmed values longer than 128 characters are cut to their
        // first 128.
        String clean = value == null ? "" : value.trim();
        return clean.length() <= 128
                ? clean
                : clean.substring(0, 128);
    }
}
