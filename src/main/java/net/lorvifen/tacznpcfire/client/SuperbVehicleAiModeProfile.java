/*
 * Decides which AI tuning fields a settings page lists for a movement mode, and hides dependent
 * fields until their parent toggle is on. `fields` normalizes the mode and returns nothing for
 * OFF. Otherwise it builds the chosen page's list in display order and asks the caller's predicate
 * whether toggles such as CLOSE_DETECTION, FACTION_DEFENSE, SOUND_DETECTION and BURST_FIRE are on.
 * `selectableMode` and `showsRouteEditor` use the same normalization, so " route_patrol " matches
 * ROUTE_PATROL. Page and Field carry lowercase suffix strings, and each Field also carries a Kind
 * naming its value type.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

final class SuperbVehicleAiModeProfile {
    private SuperbVehicleAiModeProfile() {
    }

    /**
     * Returns an unmodifiable list in display order. For example, mode "area_patrol" on MOVEMENT
     * gives ENGAGEMENT_RANGE, GUARD_RADIUS, MOVEMENT_SPEED, WANDER_PAUSE_MIN, WANDER_PAUSE_MAX,
     * APPROACH_DISTANCE, RETREAT_DISTANCE and WEAPON_MINIMUM_RANGE_REPOSITION. A dependent field
     * appears only right after its toggle, and only while the predicate reports that toggle as
     * enabled.
     */
    static List<Field> fields(String movementMode, Page page, Predicate<Field> enabledResolver) {
        String mode = normalizeMode(movementMode);
        if ("OFF".equals(mode)) {
            return List.of();
        }
        // A null resolver treats every toggle as off, so only the base fields are listed and no
        // dependent field ever appears.
        Predicate<Field> enabled = enabledResolver == null ? field -> false : enabledResolver;
        List<Field> fields = new ArrayList<>();
        // A null page falls back to AWARENESS rather than producing an empty list.
        switch (page == null ? Page.AWARENESS : page) {
            case AWARENESS -> {
                fields.add(Field.ACQUISITION_RANGE);
                fields.add(Field.AWARENESS_FOV);
                fields.add(Field.DETECTION_DELAY);
                fields.add(Field.CLOSE_DETECTION);
                if (enabled.test(Field.CLOSE_DETECTION)) {
                    fields.add(Field.CLOSE_DISTANCE);
                }
                fields.add(Field.DAMAGE_ALERT);
                fields.add(Field.FACTION_DEFENSE);
                if (enabled.test(Field.FACTION_DEFENSE)) {
                    fields.add(Field.FACTION_DEFENSE_RADIUS);
                }
                fields.add(Field.TARGET_RETENTION);
                fields.add(Field.FRIENDLY_FIRE);
            }
            case SOUND -> {
                fields.add(Field.SOUND_DETECTION);
                if (enabled.test(Field.SOUND_DETECTION)) {
                    fields.add(Field.SOUND_GUNSHOT_RANGE);
                    fields.add(Field.SOUND_RELOAD_RANGE);
                    fields.add(Field.SOUND_BLOCK_BREAK_RANGE);
                    fields.add(Field.SOUND_BLOCK_PLACE_RANGE);
                }
            }
            case MOVEMENT -> {
                fields.add(Field.ENGAGEMENT_RANGE);
                fields.add(Field.GUARD_RADIUS);
                fields.add(Field.MOVEMENT_SPEED);
                // Only AREA_PATROL and ROUTE_PATROL add mode-specific fields. Every other non-OFF
                // mode, including WANDER, gets just the shared movement fields.
                if ("AREA_PATROL".equals(mode)) {
                    fields.add(Field.WANDER_PAUSE_MIN);
                    fields.add(Field.WANDER_PAUSE_MAX);
                }
                if ("ROUTE_PATROL".equals(mode)) {
                    fields.add(Field.PATROL_WAIT);
                }
                fields.add(Field.APPROACH_DISTANCE);
                fields.add(Field.RETREAT_DISTANCE);
                fields.add(Field.WEAPON_MINIMUM_RANGE_REPOSITION);
            }
            case FIRE -> {
                fields.add(Field.BURST_FIRE);
                if (enabled.test(Field.BURST_FIRE)) {
                    fields.add(Field.BURST_MIN_SHOTS);
                    fields.add(Field.BURST_MAX_SHOTS);
                    fields.add(Field.BURST_PAUSE);
                }
            }
        }
        return List.copyOf(fields);
    }

    /**
     * Accepts names regardless of case and surrounding whitespace. A null value normalizes to OFF,
     * so it counts as selectable.
     */
    static boolean selectableMode(String modeValue) {
        return switch (normalizeMode(modeValue)) {
            case "OFF", "STATIONARY", "AREA_PATROL", "RETURN_ONLY", "ROUTE_PATROL", "WANDER", "GUARD", "ENGAGE", "PATROL" -> true;
            default -> false;
        };
    }

    static boolean showsRouteEditor(String modeValue) {
        return "ROUTE_PATROL".equals(normalizeMode(modeValue));
    }

    /**
     * Null maps to OFF, so all three public methods treat a missing mode as switched off.
     * Locale.ROOT keeps upper-casing independent of the user's language settings.
     */
    private static String normalizeMode(String modeValue) {
        return modeValue == null ? "OFF" : modeValue.trim().toUpperCase(Locale.ROOT);
    }

    enum Page {
        AWARENESS("awareness"),
        SOUND("sound"),
        MOVEMENT("movement"),
        FIRE("fire");

        final String suffix;

        Page(String suffix) {
            this.suffix = suffix;
        }
    }

    enum Kind {
        DECIMAL,
        INTEGER,
        TOGGLE
    }

    /**
     * Declaration order is not display order; `fields` fixes the order. For example,
     * ACQUISITION_RANGE is declared after GUARD_RADIUS but is listed first on the awareness page.
     */
    enum Field {
        AWARENESS_FOV("awareness_fov", Kind.DECIMAL),
        DETECTION_DELAY("detection_delay", Kind.INTEGER),
        CLOSE_DETECTION("close_detection", Kind.TOGGLE),
        CLOSE_DISTANCE("close_distance", Kind.DECIMAL),
        DAMAGE_ALERT("damage_alert", Kind.TOGGLE),
        FACTION_DEFENSE("faction_defense", Kind.TOGGLE),
        FACTION_DEFENSE_RADIUS("faction_defense_radius", Kind.DECIMAL),
        TARGET_RETENTION("target_retention", Kind.INTEGER),
        FRIENDLY_FIRE("friendly_fire", Kind.TOGGLE),
        SOUND_DETECTION("sound_detection", Kind.TOGGLE),
        SOUND_GUNSHOT_RANGE("sound_gunshot_range", Kind.DECIMAL),
        SOUND_RELOAD_RANGE("sound_reload_range", Kind.DECIMAL),
        SOUND_BLOCK_BREAK_RANGE("sound_block_break_range", Kind.DECIMAL),
        SOUND_BLOCK_PLACE_RANGE("sound_block_place_range", Kind.DECIMAL),
        GUARD_RADIUS("guard_radius", Kind.DECIMAL),
        ACQUISITION_RANGE("acquisition_range", Kind.DECIMAL),
        ENGAGEMENT_RANGE("engagement_range", Kind.DECIMAL),
        MOVEMENT_SPEED("movement_speed", Kind.DECIMAL),
        WANDER_PAUSE_MIN("wander_pause_min", Kind.INTEGER),
        WANDER_PAUSE_MAX("wander_pause_max", Kind.INTEGER),
        PATROL_WAIT("patrol_wait", Kind.INTEGER),
        APPROACH_DISTANCE("approach_distance", Kind.DECIMAL),
        RETREAT_DISTANCE("retreat_distance", Kind.DECIMAL),
        WEAPON_MINIMUM_RANGE_REPOSITION("weapon_minimum_range_reposition", Kind.TOGGLE),
        BURST_FIRE("burst_fire", Kind.TOGGLE),
        BURST_MIN_SHOTS("burst_min_shots", Kind.INTEGER),
        BURST_MAX_SHOTS("burst_max_shots", Kind.INTEGER),
        BURST_PAUSE("burst_pause", Kind.INTEGER);

        final String suffix;
        final Kind kind;

        Field(String suffix, Kind kind) {
            this.suffix = suffix;
            this.kind = kind;
        }
    }
}
