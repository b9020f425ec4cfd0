/*
 * Computes integer vertical positions for a fixed sequence of configuration sections, plus widths
 * for the body and for action buttons. create passes each section's content height to a Builder,
 * which stacks the panels top to bottom from a starting control Y. The Builder records each panel
 * both in an EnumMap for lookup by id and in a list that keeps stacking order. Callers then read a
 * section's control Y or panel bounds, the ordered list, or the bottom of the content.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/** Coordinates AI configuration sections without sharing Minecraft state. */
final class TaczNpcFireAiLayout {
    static final int ROW_STEP = 32;
    static final int CONTROL_HEIGHT = 18;
    static final int SECTION_TITLE_CLEARANCE = 22;
    static final int SECTION_BOTTOM_PADDING = 10;
    static final int SECTION_GAP = 10;
    static final int BODY_MAX_WIDTH = 560;
    static final int BODY_MIN_WIDTH = 474;
    static final int QUICK_VIEW_CLEARANCE = 28;

    /**
     * Awareness rows step by ROW_STEP from 32 to 192, and the awareness content height of 210 in
     * create is that last row plus CONTROL_HEIGHT.
     */
    static final int AWARENESS_DETECTION_ROW = 32;
    static final int AWARENESS_COMBAT_ROW = 64;
    static final int AWARENESS_ALERT_ROW = 96;
    static final int AWARENESS_CLOSE_ROW = 128;
    static final int AWARENESS_FACTION_DEFENSE_ROW = 160;
    static final int AWARENESS_OPTIONAL_ROW = 192;

    static final int COMBAT_RANGE_ROW = 32;

    static final int FIRE_SECOND_ROW = 32;
    static final int FIRE_THIRD_ROW = 64;

    static final int SUPPRESSION_SECOND_ROW = 32;

    static final int TACTICAL_SECOND_ROW = 32;
    static final int TACTICAL_THIRD_ROW = 64;

    static final int MOVEMENT_SECOND_ROW = 32;
    static final int MOVEMENT_THIRD_ROW = 64;

    static final int FIRE_RATE_SECOND_ROW = 32;
    static final int FIRE_RATE_THIRD_ROW = 64;
    static final int FIRE_RATE_FOURTH_ROW = 96;
    static final int FIRE_RATE_FIFTH_ROW = 128;

    static final int HEARING_REACTION_HEADER_OFFSET = 32;
    static final int HEARING_REACTION_ROW_OFFSET = 48;
    static final int HEARING_RANGES_HEADER_OFFSET = 80;
    static final int HEARING_RANGES_FIRST_ROW_OFFSET = 98;
    static final int HEARING_RANGES_SECOND_ROW_OFFSET = 130;

    enum SectionId {
        STANCE_MODE("screen.tacznpcfire.section.stance_mode"),
        ADVANCED_RULE("screen.tacznpcfire.section.advanced_rule"),
        AWARENESS("screen.tacznpcfire.section.ai_awareness"),
        COMBAT_MODE("screen.tacznpcfire.section.ai_combat_mode"),
        FIRE_MODES("screen.tacznpcfire.section.fire_modes"),
        SUPPRESSIVE_FIRE("screen.tacznpcfire.section.suppression_fire"),
        TACTICAL("screen.tacznpcfire.section.ai_tactical"),
        MOVEMENT("screen.tacznpcfire.section.ai_movement"),
        FIRE_RATE("screen.tacznpcfire.section.fire_rate"),
        GUN_REFERENCE("screen.tacznpcfire.section.gun_reference"),
        HEARING("screen.tacznpcfire.category.sound_detection.title");

        final String labelKey;

        SectionId(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    /**
     * labelKey is taken from the id's key, and panelTopY sits SECTION_TITLE_CLEARANCE above
     * controlY.
     */
    record Section(SectionId id, String labelKey, int controlY, int panelTopY, int panelBottomY) {
        int panelHeight() {
            return panelBottomY - panelTopY;
        }
    }

    private final EnumMap<SectionId, Section> sections;
    private final List<Section> orderedSections;

    private TaczNpcFireAiLayout(EnumMap<SectionId, Section> sections, List<Section> ordered) {
        this.sections = sections;
        // The ordered list is an unmodifiable copy, so quickViewSections can return it directly,
        // while the map is kept as given.
        this.orderedSections = List.copyOf(ordered);
    }

    static TaczNpcFireAiLayout create(
            int firstControlY,
            boolean includeAdvancedRuleSection,
            int advancedRuleSummaryHeight
    ) {
        Builder builder = new Builder(firstControlY);
        builder.add(SectionId.STANCE_MODE, 18);
        if (includeAdvancedRuleSection) {
            // Height grows with the summary but never drops below 24 for it, so a summary height
            // of 10 gives a content height of 54.
            builder.add(SectionId.ADVANCED_RULE, 30 + Math.max(24, advancedRuleSummaryHeight));
        }
        builder.add(SectionId.AWARENESS, 210);
        builder.add(SectionId.COMBAT_MODE, 50);
        builder.add(SectionId.FIRE_MODES, 82);
        builder.add(SectionId.SUPPRESSIVE_FIRE, 50);
        builder.add(SectionId.TACTICAL, 82);
        builder.add(SectionId.MOVEMENT, 82);
        builder.add(SectionId.FIRE_RATE, 146);
        builder.add(SectionId.GUN_REFERENCE, 32);
        builder.add(SectionId.HEARING, 148);
        return new TaczNpcFireAiLayout(builder.sections, builder.ordered);
    }

    /**
     * Fits the body beside the quick view, with negative inputs counted as zero. For example,
     * screen 1000 and quick view 300 leave 672, which is capped to 560. Screen 400 and quick view
     * 100 leave 272, which is raised to the 474 minimum and then cut to the 400 screen width.
     */
    static int bodyWidth(int screenWidth, int quickViewWidth) {
        int safeScreenWidth = Math.max(0, screenWidth);
        int availableWidth =
                safeScreenWidth - Math.max(0, quickViewWidth) - QUICK_VIEW_CLEARANCE;
        int preferredWidth = Math.max(BODY_MIN_WIDTH, availableWidth);
        return Math.min(safeScreenWidth, Math.min(BODY_MAX_WIDTH, preferredWidth));
    }

    static int boundedActionWidth(
            int availableWidth,
            int minimumWidth,
            int labelWidth,
            int horizontalPadding
    ) {
        // Both bounds are at least 1, so zero or negative widths still give a positive result; for
        // example, available 100, minimum 40, label 70 and padding 12 give 82.
        int limit = Math.max(1, availableWidth);
        int floor = Math.max(1, minimumWidth);
        int preferred =
                Math.max(floor, Math.max(0, labelWidth) + Math.max(0, horizontalPadding));
        return Math.min(limit, preferred);
    }

    Section section(SectionId id) {
        Section section = sections.get(id);
        // A section not added by create, such as ADVANCED_RULE when it is excluded, fails here,
        // whereas optionalSection returns null.
        if (section == null) {
            throw new IllegalArgumentException("AI section is not available: " + id);
        }
        return section;
    }

    Section optionalSection(SectionId id) {
        return sections.get(id);
    }

    int controlY(SectionId id) {
        return section(id).controlY();
    }

    List<Section> quickViewSections() {
        return orderedSections;
    }

    int contentBottomY() {
        // The last panel in stacking order is the lowest, so its bottom bounds all the content; an
        // empty list gives 0.
        return orderedSections.isEmpty()
                ? 0
                : orderedSections.get(orderedSections.size() - 1).panelBottomY();
    }

    private static final class Builder {
        final EnumMap<SectionId, Section> sections = new EnumMap<>(SectionId.class);
        final List<Section> ordered = new ArrayList<>();
        int nextControlY;

        Builder(int firstControlY) {
            this.nextControlY = firstControlY;
        }

        void add(SectionId id, int contentHeightAfterControl) {
            // Heights below CONTROL_HEIGHT are raised to it. With nextControlY 40 and height 18,
            // the top is 18, the bottom is 68 and the next control Y is 68 + 10 + 22 = 100, so the
            // next panel's top lands SECTION_GAP below this bottom.
            int safeHeight = Math.max(CONTROL_HEIGHT, contentHeightAfterControl);
            int panelTop = nextControlY - SECTION_TITLE_CLEARANCE;
            int panelBottom =
                    nextControlY + safeHeight + SECTION_BOTTOM_PADDING;
            Section section = new Section(id, id.labelKey, nextControlY, panelTop, panelBottom);
            // A repeated id replaces its map entry but adds a second list entry.
            sections.put(id, section);
            ordered.add(section);
            nextControlY = panelBottom + SECTION_GAP + SECTION_TITLE_CLEARANCE;
        }
    }
}
