/*
 * Builds the parts of the config screen that edit pose bindings, hearing and sound detection, and
 * the detected and shoot event effects, all reading from and writing to the shared draft snapshot.
 * Pose bindings are kept in the draft as JSON. Every pose button parses that JSON, changes one
 * context's binding, writes it back and then rebuilds the screen so the labels show the new state.
 * The hearing and FX builders place widgets at fixed vertical offsets. The FX builder also records
 * header rectangles and the content bottom so the rest of the screen can lay out the cards and
 * scrolling.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcPoseBindingSet;
import net.minecraft.class_4185;
import net.minecraft.class_437;

// This file shows one part of the config screen class. This part handles the pose
// binding fields, the hearing and sound detection fields, and the presentation FX fields.
// Members declared in other parts that this code uses:
//   protected void method_25426()
//   private void openPoseFinder(String context)
//   private class_4185 addIdleSoundInvestigationButton(int x, int y, int width)
//   private class_4185 addChoiceButtonLiteral(int x, int y, int width, String label, String tooltipKey, class_4185.class_4241 onPress)
//   private class_4185 addButtonLiteral(int x, int y, int width, String label, String tooltipKey, class_4185.class_4241 onPress)
//   private int addFxSoundEditor(int x, int y, int width, ChoiceFlyoutType type, String labelKey, String tooltipKey)
//   private Toggle addToggle(int x, int y, int width, String labelKey, String tooltipKey, boolean value)
//   private Toggle addToggle(int x, int y, int width, String labelKey, String tooltipKey, boolean value, ToggleChange change)
//   private void addMasterControlled(class_339 widget)
//   private class_342 addField(int x, int y, int width, String id, String labelKey, String tooltipKey, String value)
//   private class_342 addLongStackedField(int x, int y, int width, String id, String labelKey, String tooltipKey, String value, int maxLength)
//   private void syncDraftFromWidgets()
//   private void recordContentBottom(int screenY)
//   private void addScrollControlled(class_339 widget)
//   private static String tr(String key, Object... args)
//   private static void setWidgetActive(class_339 widget, boolean active)
//   private static final class Toggle
final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Every control in this part reads its initial value from this snapshot and writes edits back
     * to it, so the draft is the only state that outlives a widget rebuild.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * One entry is appended per event card each time addPresentationFxFields runs, holding the
     * card's position, size and title key.
     */
    private final List<FxSectionHeader> fxSectionHeaders = new ArrayList<>();

    private Toggle soundDetectionEnabled;
    private class_4185 idleSoundInvestigationButton;

    /**
     * Selects which choice list a flyout or editor works on. In this part only DETECTED_SOUND and
     * SHOOT_SOUND are used, passed to addFxSoundEditor.
     */
    private enum ChoiceFlyoutType {
        NONE,
        STANCE_MODE,
        ADVANCED_CONDITION,
        ADVANCED_DEFAULT_STANCE,
        ADVANCED_STANCE,
        ADVANCED_ENGAGEMENT_MODE,
        ADVANCED_FACTION,
        ADVANCED_TARGET_ENTITY,
        ADVANCED_TARGET_TAG,
        TARGET_TYPE,
        ENGAGEMENT_MODE,
        IDLE_MOVEMENT_MODE,
        IDLE_SOUND_INVESTIGATION,
        IDLE_WEAPON_POSE,
        STANCE,
        DETECTED_SOUND,
        SHOOT_SOUND
    }

    private static final class FxSectionHeader {
        final int x;
        final int y;
        final int width;
        final int height;
        final String labelKey;

        FxSectionHeader(int x, int y, int width, int height, String labelKey) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.labelKey = labelKey;
        }
    }

    /**
     * Titles one block of pose rows. The contexts list sets both the row order and the block
     * height.
     */
    private record PoseGroup(String titleKey, List<String> contexts) {}

    /**
     * Lays out one row of source, value and reset buttons per context, group after group. Each
     * group's first row sits 26 below its top and the rows are 28 apart. Each button is registered
     * for scrolling and master control. Callbacks capture the context string, not the binding, so
     * they act on whatever the draft holds when pressed.
     */
    private void addPoseCategoryFields(int x, int y, int width) {
        TaczNpcFirePoseGridLayout.Columns columns = TaczNpcFirePoseGridLayout.measure(x, width);
        for (PoseGroup group : poseGroups()) {
            int rowY = y + 26;
            for (String context : group.contexts()) {
                TaczNpcPoseBindingSet.Binding binding = poseBindings().binding(context);
                class_4185 source = addChoiceButtonLiteral(columns.sourceX(), rowY, columns.sourceWidth(), poseSourceLabel(binding), "tooltip.tacznpcfire.pose.source", ignored -> cyclePoseSource(context));
                class_4185 value = addChoiceButtonLiteral(columns.valueX(), rowY, columns.valueWidth(), poseValueLabel(binding), "tooltip.tacznpcfire.pose.value", ignored -> activatePoseValue(context));
                class_4185 reset = addButtonLiteral(columns.resetX(), rowY, columns.resetWidth(), "↶", "tooltip.tacznpcfire.pose.reset", ignored -> resetPoseBinding(context));
                addScrollControlled(source);
                addScrollControlled(value);
                addScrollControlled(reset);
                addMasterControlled(source);
                addMasterControlled(value);
                addMasterControlled(reset);
                rowY += 28;
            }
            // Advances by the full group height rather than by rowY, so the gap between groups
            // comes from poseGroupHeight alone.
            y += poseGroupHeight(group);
        }
        recordContentBottom(y + 8);
    }

    /**
     * Parses the draft JSON on every call, so a binding change lasts only once it is written back
     * through storePoseBindings.
     */
    private TaczNpcPoseBindingSet poseBindings() { return TaczNpcPoseBindingSet.fromJson(draft.poseBindingsJson); }

    private void storePoseBindings(TaczNpcPoseBindingSet bindings) {
        // A null set falls back to the default bindings instead of storing nothing.
        draft.poseBindingsJson = bindings == null ? TaczNpcPoseBindingSet.defaults().toJson() : bindings.toJson();
    }

    /**
     * Source button cycle: null or inherit becomes builtin "tacz", builtin opens the pose finder,
     * and any other mode is replaced with that context's default binding.
     */
    private void cyclePoseSource(String context) {
        TaczNpcPoseBindingSet set = poseBindings();
        TaczNpcPoseBindingSet.Binding binding = set.binding(context);
        if (binding == null || "inherit".equals(binding.mode)) {
            set.setBinding(context, TaczNpcPoseBindingSet.Binding.builtin("tacz"));
            storePoseBindings(set);
            refreshPoseCategory();
        } else if ("builtin".equals(binding.mode)) {
            // Opening the finder changes no state here, so there is no store or refresh on this
            // branch.
            openPoseFinder(context);
        } else {
            TaczNpcPoseBindingSet.Binding defaultBinding = TaczNpcPoseBindingSet.defaults().binding(context);
            set.setBinding(context, defaultBinding);
            storePoseBindings(set);
            refreshPoseCategory();
        }
    }

    /**
     * Value button: custom mode opens the finder, builtin mode steps to the next built-in pose,
     * and inherit or null does nothing.
     */
    private void activatePoseValue(String context) {
        TaczNpcPoseBindingSet.Binding binding = poseBindings().binding(context);
        if (binding != null && "custom".equals(binding.mode)) {
            openPoseFinder(context);
        } else if (binding != null && "builtin".equals(binding.mode)) {
            // Cycle is low_ready, high_ready, aim_ready, tacz, then back to low_ready, because
            // "tacz" and any unknown name fall to the default branch.
            String next = switch (binding.builtin) {
                case "low_ready" -> "high_ready";
                case "high_ready" -> "aim_ready";
                case "aim_ready" -> "tacz";
                default -> "low_ready";
            };
            TaczNpcPoseBindingSet set = poseBindings();
            set.setBinding(context, TaczNpcPoseBindingSet.Binding.builtin(next));
            storePoseBindings(set);
            refreshPoseCategory();
        }
    }

    private void resetPoseBinding(String context) {
        TaczNpcPoseBindingSet set = poseBindings();
        set.setBinding(context, TaczNpcPoseBindingSet.defaults().binding(context));
        storePoseBindings(set);
        refreshPoseCategory();
    }

    /**
     * Copies widget contents into the draft first so unsaved text in other fields survives, then
     * calls method_37067 and method_25426 so the buttons are recreated with fresh labels.
     */
    private void refreshPoseCategory() { syncDraftFromWidgets(); method_37067(); method_25426(); }

    private String poseSourceLabel(TaczNpcPoseBindingSet.Binding binding) {
        // A missing binding is shown as builtin, which matches the "tacz" value label below.
        if (binding == null) return tr("screen.tacznpcfire.pose.source.builtin");
        return tr("screen.tacznpcfire.pose.source." + binding.mode);
    }

    private String poseValueLabel(TaczNpcPoseBindingSet.Binding binding) {
        if (binding == null) return tr("screen.tacznpcfire.pose.builtin.tacz");
        // A custom binding with a blank or null profile shows the find prompt instead of an empty
        // label.
        if ("custom".equals(binding.mode)) return binding.profile == null || binding.profile.isBlank() ? tr("screen.tacznpcfire.pose.find") : binding.profile;
        if ("inherit".equals(binding.mode)) return tr("screen.tacznpcfire.pose.context." + binding.inheritFrom);
        return tr("screen.tacznpcfire.pose.builtin." + binding.builtin);
    }

    /**
     * 34 for header and padding plus 28 per row, e.g. a three-context group is 34 + 84 = 118 and
     * the four-context actions group is 146.
     */
    private static int poseGroupHeight(PoseGroup group) { return 34 + group.contexts().size() * 28; }

    private static List<PoseGroup> poseGroups() {
        return List.of(
                new PoseGroup("screen.tacznpcfire.pose.group.awareness", List.of("idle_standing", "idle_walking", "alert")),
                new PoseGroup("screen.tacznpcfire.pose.group.ranged", List.of("combat_aim", "firing", "moving_fire")),
                new PoseGroup("screen.tacznpcfire.pose.group.movement", List.of("tactical_advance", "retreat", "reload")),
                new PoseGroup("screen.tacznpcfire.pose.group.actions", List.of("weapon_switch", "melee_ready", "melee_attack", "grenade_throw")));
    }

    /**
     * Places rows at fixed offsets from the hearing section's control y: 0, 48, 98 and 130.
     */
    private void addHearingPolicyFields(int x, int controlWidth, int column, int rightX, int half, TaczNpcFireAiLayout layout) {
        int y = layout.controlY(TaczNpcFireAiLayout.SectionId.HEARING);
        // The press handler is empty and the button is made inactive, so it only displays
        // detectDistance and cannot edit it.
        class_4185 distanceLabel = addButtonLiteral(
                x,
                y,
                Math.min(controlWidth, 360),
                tr("screen.tacznpcfire.sound_detection.max_distance", Double.toString(draft.detectDistance)),
                "tooltip.tacznpcfire.sound_detection.max_distance",
                ignored -> {
                });
        addScrollControlled(distanceLabel);
        setWidgetActive(distanceLabel, false);

        y = layout.controlY(TaczNpcFireAiLayout.SectionId.HEARING) + 48;
        // Turning detection on while idle sound investigation normalizes to 0 forces it to 1, so
        // detection does not end up enabled with investigation off. Turning it off leaves
        // investigation as it is.
        soundDetectionEnabled = addToggle(x, y, half, "screen.tacznpcfire.sound_detection.enabled", "tooltip.tacznpcfire.sound_detection.enabled", draft.soundDetectionEnabled, value -> {
            draft.soundDetectionEnabled = value;
            if (value && TaczNpcFireMod.normalizeIdleSoundInvestigation(draft.idleSoundInvestigation) == 0) {
                draft.idleSoundInvestigation = 1;
            }
        });
        // Shares the row with the toggle, offset by half + 8 so the two half-width controls do not
        // touch.
        idleSoundInvestigationButton = addIdleSoundInvestigationButton(x + half + 8, y, half);

        y = layout.controlY(TaczNpcFireAiLayout.SectionId.HEARING) + 98;
        // Range fields are created from the draft doubles as text. Their ids are what
        // syncDraftFromWidgets works from, so these ids must stay stable.
        addField(x, y, column, "soundGunshotRange", "screen.tacznpcfire.sound_detection.gunshot_range", "tooltip.tacznpcfire.sound_detection.range", Double.toString(draft.soundGunshotRange));
        addField(rightX, y, column, "soundReloadRange", "screen.tacznpcfire.sound_detection.reload_range", "tooltip.tacznpcfire.sound_detection.range", Double.toString(draft.soundReloadRange));

        y = layout.controlY(TaczNpcFireAiLayout.SectionId.HEARING) + 130;
        addField(x, y, column, "soundBlockBreakRange", "screen.tacznpcfire.sound_detection.block_break_range", "tooltip.tacznpcfire.sound_detection.range", Double.toString(draft.soundBlockBreakRange));
        addField(rightX, y, column, "soundBlockPlaceRange", "screen.tacznpcfire.sound_detection.block_place_range", "tooltip.tacznpcfire.sound_detection.range", Double.toString(draft.soundBlockPlaceRange));
    }

    private void addPresentationFxFields(int x, int y, int width) {
        // Remembers the card top before the 24 px title gap, so the header rectangle covers title,
        // sound editor and say field.
        int detectedCardY = y;
        y += 24;
        // addFxSoundEditor returns the y below the editor, so the card grows with its content.
        y = addFxSoundEditor(x, y, width, ChoiceFlyoutType.DETECTED_SOUND, "screen.tacznpcfire.detected_sounds", "tooltip.tacznpcfire.detected_sounds");
        y += 12;
        addLongStackedField(x, y, width, "detectedSayText", "screen.tacznpcfire.detected_say", "tooltip.tacznpcfire.detected_say", draft.detectedSayText, 256);
        y += 54;
        // Height is the span to y minus 4, at least 36. For example, with a top of 100 and y
        // reaching 246 the height is 142.
        fxSectionHeaders.add(new FxSectionHeader(x, detectedCardY, width, Math.max(36, y - detectedCardY - 4), "screen.tacznpcfire.section.detected_event"));

        int shootCardY = y;
        y += 24;
        y = addFxSoundEditor(x, y, width, ChoiceFlyoutType.SHOOT_SOUND, "screen.tacznpcfire.shoot_sounds", "tooltip.tacznpcfire.shoot_sounds");
        y += 12;
        addLongStackedField(x, y, width, "shootSayText", "screen.tacznpcfire.shoot_say", "tooltip.tacznpcfire.shoot_say", draft.shootSayText, 256);
        // Unlike the first card, y is not advanced past the say field, so 50 is added here to take
        // in that field's height.
        fxSectionHeaders.add(new FxSectionHeader(x, shootCardY, width, Math.max(36, y + 50 - shootCardY), "screen.tacznpcfire.section.shoot_event"));
        // Content bottom sits 10 below the shoot card's end (y + 50), which sets how far the
        // screen can scroll.
        recordContentBottom(y + 60);
    }

}
