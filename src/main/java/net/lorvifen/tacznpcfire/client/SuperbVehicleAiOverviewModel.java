/*
 * Turns an AI policy snapshot plus caller-formatted strings into a read-only overview made of
 * seven titled sections of label/value rows. Section titles and row labels are translation keys
 * built by prefixing short ids. Values are rendered as localized on/off text for booleans, trimmed
 * decimals for doubles, and plain integers for counts and tick values. The Localizer passed in is
 * the only translation hook, and a null policy or localizer yields an empty list.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.List;
import java.util.Locale;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiPolicySnapshot;

final class SuperbVehicleAiOverviewModel {
    private SuperbVehicleAiOverviewModel() {
    }

    /**
     * Sections come out in the order status, perception, targets, defense, movement, sound,
     * weapons. The target section shows only list sizes, not the entries themselves. modeText,
     * factionText and weaponRulesText are shown as given. A negative routePoints is shown as 0,
     * and a blank doctrine id shows the localized "not set" text.
     */
    static List<Section> build(
            SuperbVehicleAiPolicySnapshot policy,
            String modeText,
            String factionText,
            String weaponRulesText,
            int routePoints,
            double vehicleYaw,
            Localizer loc
    ) {
        if (policy == null || loc == null) {
            return List.of();
        }
        return List.of(
                section("status",
                        row("enabled", onOff(policy.enabled(), loc)),
                        row("mode", modeText),
                        row("faction", factionText),
                        row("doctrine", policy.doctrineId().isBlank() ? loc.tr("screen.tacznpcfire.vehicle_ai.not_set") : policy.doctrineId())),
                section("perception",
                        row("acquisition_range", number(policy.acquisitionRange())),
                        row("awareness_fov", number(policy.awarenessFovDegrees())),
                        row("detection_delay", Integer.toString(policy.detectionDelayTicks())),
                        row("close_detection", onOff(policy.closeDetectionEnabled(), loc)),
                        row("close_distance", number(policy.closeDetectionDistance())),
                        row("damage_alert", onOff(policy.damageAlertEnabled(), loc)),
                        row("target_retention", Integer.toString(policy.targetRetentionTicks()))),
                section("targets",
                        row("target_entities", Integer.toString(policy.targetPolicy().entityIds().size())),
                        row("target_tag_rules", onOff(policy.targetPolicy().tagRulesEnabled(), loc)),
                        row("target_include_tags", Integer.toString(policy.targetPolicy().includeTags().size())),
                        row("target_exclude_tags", Integer.toString(policy.targetPolicy().excludeTags().size())),
                        row("target_same_faction", onOff(policy.targetPolicy().tagsAttackSameFaction(), loc))),
                section("defense",
                        row("friendly_fire", onOff(policy.friendlyFireProtection(), loc)),
                        row("faction_defense", onOff(policy.factionDefenseEnabled(), loc)),
                        row("faction_defense_radius", number(policy.factionDefenseRadius()))),
                section("movement",
                        row("guard_radius", number(policy.guardRadius())),
                        row("engagement_range", number(policy.engagementRange())),
                        row("movement_speed", number(policy.movementSpeedPolicy())),
                        row("vehicle_yaw", number(vehicleYaw)),
                        row("wander_pause_min", Integer.toString(policy.wanderPauseMinTicks())),
                        row("wander_pause_max", Integer.toString(policy.wanderPauseMaxTicks())),
                        row("patrol_wait", Integer.toString(policy.patrolWaitTicks())),
                        row("patrol_points", Integer.toString(Math.max(0, routePoints))),
                        row("approach_distance", number(policy.approachDistance())),
                        row("retreat_distance", number(policy.retreatDistance()))),
                section("sound",
                        row("sound_detection", onOff(policy.soundDetectionEnabled(), loc)),
                        row("sound_gunshot_range", number(policy.soundGunshotRange())),
                        row("sound_reload_range", number(policy.soundReloadRange())),
                        row("sound_block_break_range", number(policy.soundBlockBreakRange())),
                        row("sound_block_place_range", number(policy.soundBlockPlaceRange()))),
                section("weapons",
                        row("weapon_rules", weaponRulesText),
                        row("burst_fire", onOff(policy.burstFireEnabled(), loc)),
                        row("burst_min_shots", Integer.toString(policy.burstFireMinShots())),
                        row("burst_max_shots", Integer.toString(policy.burstFireMaxShots())),
                        row("burst_pause", Integer.toString(policy.burstFirePauseTicks()))));
    }

    /**
     * For example, id "perception" becomes the title key
     * "screen.tacznpcfire.vehicle_ai.overview.section.perception".
     */
    private static Section section(String id, Row... rows) {
        return new Section("screen.tacznpcfire.vehicle_ai.overview.section." + id, List.of(rows));
    }

    /**
     * A null value becomes an empty string, so renderers never receive a null row value.
     */
    private static Row row(String key, String value) {
        return new Row("screen.tacznpcfire.vehicle_ai." + key, value == null ? "" : value);
    }

    private static String onOff(boolean value, Localizer loc) {
        return loc.tr(value ? "screen.tacznpcfire.vehicle_ai.on" : "screen.tacznpcfire.vehicle_ai.off");
    }

    /**
     * Formats with at most two decimals and drops trailing zeros. For example, 2.50 becomes "2.5",
     * and 100.0 formats as "100.00", is trimmed to "100." and then returned as "100". NaN and
     * infinities become "0".
     */
    private static String number(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        String text = String.format(Locale.ROOT, "%.2f", value);
        // The dot check stops zero-trimming once the fraction is gone. That keeps the zeros of
        // "100" from being stripped.
        while (text.contains(".") && text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Takes a key plus optional format arguments; `build` only ever passes keys.
     */
    @FunctionalInterface
    interface Localizer {
        String tr(String key, Object... args);
    }

    record Section(String titleKey, List<Row> rows) {
    }

    record Row(String labelKey, String value) {
    }
}
