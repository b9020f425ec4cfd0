/*
 * Provides the choice flyouts of an NPC fire-policy config screen, all working against one mutable
 * TaczNpcFirePolicySnapshot draft. choiceOptions builds the value and label pairs a flyout offers.
 * selectedChoiceValue and isChoiceSelected read the current choice back from the draft.
 * applyChoice parses a picked value, normalizes it through TaczNpcFireMod and writes it into the
 * draft, resetting scroll offsets when the visible content changes. The two sound flyouts instead
 * go through setSingleSoundChoice and clearFxSoundChoice, which keep the string fields, the draft
 * lists and the on-screen sound toggles in step.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    private final int entityId;
    /**
     * Mutated in place by applyChoice and the sound setters; every selection shown in a flyout is
     * read back from here, so there is no separate pending state to commit.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Loaded once when the screen is constructed; it is the only source of options for the
     * ADVANCED_FACTION flyout.
     */
    private final List<FactionChoice> factionChoices = loadFactionChoices();
    /**
     * Read by applyChoice when the stance mode changes, to decide which AI sub-category to show.
     */
    private Category activeCategory = Category.OVERVIEW;
    /**
     * Switched by a STANCE_MODE choice: ADVANCED only when advanced mode is on and the AI category
     * is active, otherwise GENERAL.
     */
    private AiSubCategory aiSubCategory = AiSubCategory.ADVANCED;
    /**
     * May be null, so both sound setters check it before syncing its value and button message with
     * the draft; shootSoundEnabled follows the same rule.
     */
    private Toggle detectedSoundEnabled;
    private Toggle shootSoundEnabled;
    /**
     * Both scroll offsets are reset to 0 by choices that change which rows are listed, so a stale
     * offset cannot point past the new content.
     */
    private int contentScrollOffset;
    private int targetEntityScroll;
    /**
     * Set from the TARGET_TYPE flyout, which stores the constant's name() and turns it back with
     * valueOf.
     */
    private TargetEntityTypeFilter targetEntityTypeFilter = TargetEntityTypeFilter.ALL;
    /**
     * Forced closed when the chosen idle movement mode no longer uses route points.
     */
    private boolean routePointsFlyoutOpen;

    private enum AiSubCategory {
        GENERAL,
        ADVANCED
    }

    /**
     * Each constant selects one branch in choiceOptions, selectedChoiceValue, choiceFlyoutTitle
     * and applyChoice; NONE gets no options, an empty selected value and no effect when applied.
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

    /**
     * Null value or name become empty strings, and a null or blank label falls back to the value,
     * so matches never sees null fields.
     */
    private static final class FactionChoice {
        final String value;
        final String name;
        final String label;

        FactionChoice(String value, String name, String label) {
            this.value = value == null ? "" : value;
            this.name = name == null ? "" : name;
            this.label = label == null || label.isBlank() ? this.value : label;
        }

        /**
         * Trims the input and compares it case-insensitively against value, name and label; a null
         * or blank input never matches. For example " Rebels " matches a choice whose value is
         * "rebels".
         */
        boolean matches(String selected) {
            String clean = selected == null ? "" : selected.trim();
            return !clean.isEmpty()
                    && (this.value.equalsIgnoreCase(clean)
                    || this.name.equalsIgnoreCase(clean)
                    || this.label.equalsIgnoreCase(clean));
        }
    }

    /**
     * Same null and blank rules as FactionChoice: the label falls back to the value when missing.
     */
    private static final class ChoiceOption {
        final String value;
        final String label;

        ChoiceOption(String value, String label) {
            this.value = value == null ? "" : value;
            this.label = label == null || label.isBlank() ? this.value : label;
        }
    }

    /**
     * Numeric choices use decimal strings such as "0" to "4" as values, because applyChoice turns
     * them back with Integer.parseInt. Any type without a branch, including NONE, yields an empty
     * list.
     */
    private List<ChoiceOption> choiceOptions(ChoiceFlyoutType type) {
        List<ChoiceOption> options = new ArrayList<ChoiceOption>();
        if (type == ChoiceFlyoutType.STANCE_MODE) {
            options.add(new ChoiceOption("general", tr("screen.tacznpcfire.stance_mode.general")));
            options.add(new ChoiceOption("advanced", tr("screen.tacznpcfire.stance_mode.advanced")));
        } else if (type == ChoiceFlyoutType.ADVANCED_CONDITION) {
            // Five options, values "0" to "4", each labelled by a key ending in the same number.
            for (int i = 0; i <= 4; i++) {
                options.add(new ChoiceOption(Integer.toString(i), tr("screen.tacznpcfire.advanced_condition." + i)));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_DEFAULT_STANCE) {
            for (int i = 0; i <= 4; i++) {
                options.add(new ChoiceOption(Integer.toString(i), tr("screen.tacznpcfire.stance." + i)));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_STANCE) {
            for (int i = 0; i <= 4; i++) {
                options.add(new ChoiceOption(Integer.toString(i), tr("screen.tacznpcfire.stance." + i)));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_ENGAGEMENT_MODE) {
            for (int i = 0; i <= 2; i++) {
                options.add(new ChoiceOption(Integer.toString(i), engagementModeDisplay(i)));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_FACTION) {
            for (FactionChoice choice : this.factionChoices) {
                options.add(new ChoiceOption(choice.value, choice.label));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY) {
            for (String entityId : advancedTargetEntityChoiceValues()) {
                options.add(new ChoiceOption(entityId, entityId));
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_TARGET_TAG) {
            for (String tag : advancedTargetTagChoiceValues()) {
                options.add(new ChoiceOption(tag, tag));
            }
        } else if (type == ChoiceFlyoutType.TARGET_TYPE) {
            for (TargetEntityTypeFilter filter : TargetEntityTypeFilter.values()) {
                // The enum name is used as the value so applyChoice can restore the filter with
                // TargetEntityTypeFilter.valueOf.
                options.add(new ChoiceOption(filter.name(), tr(filter.labelKey)));
            }
        } else if (type == ChoiceFlyoutType.ENGAGEMENT_MODE) {
            for (int i = 0; i <= 2; i++) {
                options.add(new ChoiceOption(Integer.toString(i), engagementModeDisplay(i)));
            }
        } else if (type == ChoiceFlyoutType.IDLE_MOVEMENT_MODE) {
            for (int i = 0; i <= 3; i++) {
                options.add(new ChoiceOption(Integer.toString(i), idleMovementModeDisplay(i)));
            }
        } else if (type == ChoiceFlyoutType.IDLE_SOUND_INVESTIGATION) {
            for (int i = 0; i <= 2; i++) {
                // Option 2 is left out while the draft stance normalizes to 0, matching
                // applyChoice, which demotes investigation 2 to 1 under stance 0.
                if (i == 2 && TaczNpcFireMod.normalizeStance(this.draft.stance, "sound investigation choices") == 0) {
                    continue;
                }
                options.add(new ChoiceOption(Integer.toString(i), idleSoundInvestigationDisplay(i)));
            }
        } else if (type == ChoiceFlyoutType.IDLE_WEAPON_POSE) {
            // Only the display order changes: options appear as 2, 0, 3, 1, 4, but each value is
            // still the pose number, so selection matching is unaffected.
            int[] poseOrder = new int[]{2, 0, 3, 1, 4};
            for (int pose : poseOrder) {
                options.add(new ChoiceOption(Integer.toString(pose), idleWeaponPoseDisplay(pose)));
            }
        } else if (type == ChoiceFlyoutType.STANCE) {
            for (int i = 0; i <= 4; i++) {
                options.add(new ChoiceOption(Integer.toString(i), tr("screen.tacznpcfire.stance." + i)));
            }
        } else if (isSoundChoiceFlyout(type)) {
            for (String soundId : soundChoiceValues()) {
                options.add(new ChoiceOption(soundId, soundId));
            }
        }
        return options;
    }

    /**
     * Draft numbers are normalized before being turned into text, so the result can be compared
     * with the option values listed by choiceOptions. Sound flyouts and NONE fall through to the
     * empty string; isChoiceSelected handles sounds separately.
     */
    private String selectedChoiceValue(ChoiceFlyoutType type) {
        if (type == ChoiceFlyoutType.STANCE_MODE) {
            return this.draft.advancedMode ? "advanced" : "general";
        }
        if (type == ChoiceFlyoutType.ADVANCED_CONDITION) {
            return Integer.toString(TaczNpcFireMod.normalizeAdvancedCondition(this.draft.advancedCondition));
        }
        if (type == ChoiceFlyoutType.ADVANCED_DEFAULT_STANCE) {
            return Integer.toString(TaczNpcFireMod.normalizeStance(this.draft.advancedDefaultStance,
                    "config screen advanced default stance"));
        }
        if (type == ChoiceFlyoutType.ADVANCED_STANCE) {
            return Integer.toString(TaczNpcFireMod.normalizeStance(this.draft.advancedStance,
                    "config screen advanced stance"));
        }
        if (type == ChoiceFlyoutType.ADVANCED_ENGAGEMENT_MODE) {
            return Integer.toString(TaczNpcFireMod.normalizeEngagementMode(this.draft.advancedEngagementMode,
                    "config screen advanced engagement mode"));
        }
        if (type == ChoiceFlyoutType.ADVANCED_FACTION) {
            // Returns the empty string when no faction choice is found, which matches no listed
            // option.
            FactionChoice choice = advancedFactionChoice();
            return choice == null ? "" : choice.value;
        }
        if (type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY) {
            return selectedAdvancedTargetEntityId();
        }
        if (type == ChoiceFlyoutType.ADVANCED_TARGET_TAG) {
            return selectedAdvancedTargetTag();
        }
        if (type == ChoiceFlyoutType.TARGET_TYPE) {
            return this.targetEntityTypeFilter.name();
        }
        if (type == ChoiceFlyoutType.ENGAGEMENT_MODE) {
            return Integer.toString(TaczNpcFireMod.normalizeEngagementMode(this.draft.engagementMode,
                    "config screen engagement mode"));
        }
        if (type == ChoiceFlyoutType.IDLE_MOVEMENT_MODE) {
            return Integer.toString(TaczNpcFireMod.normalizeIdleMovementMode(this.draft.idleMovementMode));
        }
        if (type == ChoiceFlyoutType.IDLE_SOUND_INVESTIGATION) {
            return Integer.toString(TaczNpcFireMod.normalizeIdleSoundInvestigation(this.draft.idleSoundInvestigation));
        }
        if (type == ChoiceFlyoutType.IDLE_WEAPON_POSE) {
            return Integer.toString(TaczNpcFireMod.normalizeIdleWeaponPose(this.draft.idleWeaponPose));
        }
        if (type == ChoiceFlyoutType.STANCE) {
            return Integer.toString(TaczNpcFireMod.normalizeStance(this.draft.stance, "config screen stance"));
        }
        return "";
    }

    /**
     * A null value is never selected. Multi-choice flyouts normalize the draft selections first
     * and then test list membership with exact, case-sensitive contains. Single choices compare
     * case-insensitively with selectedChoiceValue, so "ADVANCED" still matches "advanced".
     */
    private boolean isChoiceSelected(ChoiceFlyoutType type, String value) {
        if (value == null) {
            return false;
        }
        if (isSoundChoiceFlyout(type)) {
            return soundListContains(soundListForChoice(type), value);
        }
        if (type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY) {
            normalizeAdvancedTargetSelections(false);
            return this.draft.advancedTargetEntityIds != null && this.draft.advancedTargetEntityIds.contains(value);
        }
        if (type == ChoiceFlyoutType.ADVANCED_TARGET_TAG) {
            normalizeAdvancedTargetSelections(false);
            return this.draft.advancedTargetTags != null && this.draft.advancedTargetTags.contains(value);
        }
        if (type == ChoiceFlyoutType.ADVANCED_FACTION) {
            normalizeAdvancedFactionSelections();
            return this.draft.advancedTargetFactions != null && this.draft.advancedTargetFactions.contains(value);
        }
        return value.equalsIgnoreCase(selectedChoiceValue(type));
    }

    /**
     * These three flyouts toggle a value in or out of a list in the draft, where every other
     * flyout replaces one value.
     */
    private boolean isMultiChoiceFlyout(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.ADVANCED_FACTION || type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY
                || type == ChoiceFlyoutType.ADVANCED_TARGET_TAG;
    }

    /**
     * Several titles embed the current draft value. For example, with advancedCondition 3 the
     * ADVANCED_CONDITION title is built from the key ending ".3"; STANCE passes both the
     * normalized number and its label as arguments.
     */
    private String choiceFlyoutTitle(ChoiceFlyoutType type) {
        switch (type) {
            case STANCE_MODE:
                return tr("screen.tacznpcfire.section.stance_mode");
            case ADVANCED_CONDITION:
                return tr("screen.tacznpcfire.advanced_condition",
                        tr("screen.tacznpcfire.advanced_condition."
                                + TaczNpcFireMod.normalizeAdvancedCondition(this.draft.advancedCondition)));
            case ADVANCED_DEFAULT_STANCE:
                return tr("screen.tacznpcfire.advanced_default_stance",
                        tr("screen.tacznpcfire.stance." + TaczNpcFireMod.normalizeStance(this.draft.advancedDefaultStance,
                                "config screen advanced default stance")));
            case ADVANCED_STANCE:
                return advancedStanceMessage().getString();
            case ADVANCED_ENGAGEMENT_MODE:
                return advancedEngagementModeLabel();
            case ADVANCED_FACTION:
                return advancedFactionMessage().getString();
            case ADVANCED_TARGET_ENTITY:
                return tr("screen.tacznpcfire.advanced_target_entities");
            case ADVANCED_TARGET_TAG:
                return tr("screen.tacznpcfire.advanced_target_tags");
            case TARGET_TYPE:
                return targetTypeLabel();
            case ENGAGEMENT_MODE:
                return tacticalModeButtonLabel();
            case IDLE_MOVEMENT_MODE:
                return idleMovementModeLabel();
            case IDLE_SOUND_INVESTIGATION:
                return idleSoundInvestigationLabel();
            case IDLE_WEAPON_POSE:
                return idleWeaponPoseLabel();
            case STANCE:
                return tr("screen.tacznpcfire.stance",
                        TaczNpcFireMod.normalizeStance(this.draft.stance, "config screen stance"),
                        tr("screen.tacznpcfire.stance."
                                + TaczNpcFireMod.normalizeStance(this.draft.stance, "config screen stance")));
            case DETECTED_SOUND:
                return tr("screen.tacznpcfire.detected_sound_pick");
            case SHOOT_SOUND:
                return tr("screen.tacznpcfire.shoot_sound_pick");
            default:
                return "";
        }
    }

    /**
     * Only the faction, target entity, target tag and sound flyouts have their own keys; every
     * other type falls back to the faction key.
     */
    private String choiceFlyoutEmptyMessage(ChoiceFlyoutType type) {
        switch (type) {
            case ADVANCED_FACTION:
                return tr("screen.tacznpcfire.advanced_target_faction.none");
            case ADVANCED_TARGET_ENTITY:
                return tr("screen.tacznpcfire.advanced_target_entity.none");
            case ADVANCED_TARGET_TAG:
                return tr("screen.tacznpcfire.advanced_target_tag.none");
            case DETECTED_SOUND:
            case SHOOT_SOUND:
                return tr("screen.tacznpcfire.sound.none");
            default:
                return tr("screen.tacznpcfire.advanced_target_faction.none");
        }
    }

    /**
     * In each numeric branch the parse and the assignment sit inside the try, so a
     * NumberFormatException leaves the draft and the scroll offsets exactly as they were. Parsed
     * numbers go through the matching TaczNpcFireMod normalizer before they are stored.
     */
    private void applyChoice(ChoiceFlyoutType type, String value) {
        if (type == ChoiceFlyoutType.STANCE_MODE) {
            // Any value other than "advanced" (case-insensitive), including null, selects general
            // mode.
            this.draft.advancedMode = "advanced".equalsIgnoreCase(value);
            this.aiSubCategory = this.draft.advancedMode && this.activeCategory == Category.AI
                    ? AiSubCategory.ADVANCED : AiSubCategory.GENERAL;
            // Switching mode changes the rows shown, so both scroll offsets restart at the top.
            this.targetEntityScroll = 0;
            this.contentScrollOffset = 0;
        } else if (type == ChoiceFlyoutType.ADVANCED_CONDITION) {
            try {
                // A new condition changes the listed content, so both scroll offsets are reset,
                // but only after a successful parse.
                this.draft.advancedCondition = TaczNpcFireMod.normalizeAdvancedCondition(Integer.parseInt(value));
                this.targetEntityScroll = 0;
                this.contentScrollOffset = 0;
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_DEFAULT_STANCE) {
            try {
                this.draft.advancedDefaultStance = TaczNpcFireMod.normalizeStance(Integer.parseInt(value),
                        "config screen advanced default stance");
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_STANCE) {
            try {
                this.draft.advancedStance = TaczNpcFireMod.normalizeStance(Integer.parseInt(value),
                        "config screen advanced stance");
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_ENGAGEMENT_MODE) {
            try {
                this.draft.advancedEngagementMode = TaczNpcFireMod.normalizeEngagementMode(Integer.parseInt(value),
                        "config screen advanced engagement mode");
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ADVANCED_FACTION) {
            // Multi-choice flyouts toggle membership rather than replace; the toggle helpers
            // decide add or remove.
            toggleAdvancedFaction(value);
        } else if (type == ChoiceFlyoutType.ADVANCED_TARGET_ENTITY) {
            toggleAdvancedTargetEntity(value);
        } else if (type == ChoiceFlyoutType.ADVANCED_TARGET_TAG) {
            toggleAdvancedTargetTag(value);
        } else if (type == ChoiceFlyoutType.TARGET_TYPE) {
            try {
                // An unknown name throws IllegalArgumentException and leaves the filter and the
                // scroll offset unchanged.
                this.targetEntityTypeFilter = TargetEntityTypeFilter.valueOf(value);
                this.targetEntityScroll = 0;
            } catch (IllegalArgumentException ignored) {
            }
        } else if (type == ChoiceFlyoutType.ENGAGEMENT_MODE) {
            try {
                // tacticalMode is rewritten every time the engagement mode changes, so the two
                // fields never drift apart. For example, picking "2" stores engagementMode 2 and
                // tacticalMode 4.
                this.draft.engagementMode = TaczNpcFireMod.normalizeEngagementMode(Integer.parseInt(value),
                        "config screen engagement mode");
                // Engagement mode 1 maps to tactical mode 3, 2 to 4, anything else to 0
                this.draft.tacticalMode = this.draft.engagementMode == 1
                        ? 3
                        : (this.draft.engagementMode == 2 ? 4 : 0);
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.IDLE_MOVEMENT_MODE) {
            try {
                this.draft.idleMovementMode = TaczNpcFireMod.normalizeIdleMovementMode(Integer.parseInt(value));
                // The route points flyout is closed when the new mode does not use route points,
                // so it is never left open for a mode without them.
                if (!idleMovementUsesRoutePoints(this.draft.idleMovementMode)) {
                    this.routePointsFlyoutOpen = false;
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.IDLE_SOUND_INVESTIGATION) {
            try {
                this.draft.idleSoundInvestigation = TaczNpcFireMod.normalizeIdleSoundInvestigation(Integer.parseInt(value));
                // Stance 0 does not allow investigation mode 2: picking "2" under stance 0 stores
                // 1.
                if (TaczNpcFireMod.normalizeStance(this.draft.stance, "sound investigation selection") == 0
                        && this.draft.idleSoundInvestigation == 2) {
                    this.draft.idleSoundInvestigation = 1;
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.IDLE_WEAPON_POSE) {
            try {
                this.draft.idleWeaponPose = TaczNpcFireMod.normalizeIdleWeaponPose(Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
            }
        } else if (type == ChoiceFlyoutType.STANCE) {
            try {
                this.draft.stance = TaczNpcFireMod.normalizeStance(Integer.parseInt(value), "config screen stance");
                // Enforces the same rule from the stance side: switching the stance to 0 while
                // investigation is 2 demotes it to 1.
                if (this.draft.stance == 0
                        && this.draft.idleSoundInvestigation == 2) {
                    this.draft.idleSoundInvestigation = 1;
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (isSoundChoiceFlyout(type)) {
            // Picking a sound replaces the whole list with one entry using volume "1", pitch "1",
            // delay "0", mode "target" and range "16".
            setSingleSoundChoice(type, value, "1", "1", "0", "target", "16");
        }
    }

    private boolean isSoundChoiceFlyout(ChoiceFlyoutType type) {
        return type == ChoiceFlyoutType.DETECTED_SOUND || type == ChoiceFlyoutType.SHOOT_SOUND;
    }

    /**
     * Convenience overload that fills in mode "target" and range "16".
     */
    private void setSingleSoundChoice(ChoiceFlyoutType type, String soundId, String volume, String pitch, String delay) {
        setSingleSoundChoice(type, soundId, volume, pitch, delay, "target", "16");
    }

    /**
     * A sound id that is blank after cleaning returns before anything is written. Otherwise each
     * parameter is cleaned with a default and bounds (volume default 1 within 0 to 16, pitch
     * default 1 within 0.05 to 4, range default 16), and the cleaned text is written to the
     * per-type string fields, the list field and the draft.
     */
    private void setSingleSoundChoice(ChoiceFlyoutType type, String soundId, String volume, String pitch, String delay,
                                      String mode, String range) {
        String clean = cleanSoundId(soundId);
        if (clean.isBlank()) {
            return;
        }
        String cleanVolume = cleanSoundFloatText(volume, 1.0F, 0.0F, 16.0F);
        String cleanPitch = cleanSoundFloatText(pitch, 1.0F, 0.05F, 4.0F);
        String cleanDelay = cleanSoundDelayText(delay, 0);
        String cleanMode = soundModeValue(normalizeSoundMode(mode));
        String cleanRange = cleanSoundRangeText(range, 16.0F);
        // A JSON array with exactly one entry, so any sounds previously in the list are dropped.
        String next = "[" + soundEntryJson(clean, cleanVolume, cleanPitch, cleanDelay, cleanMode, cleanRange) + "]";
        setStringFieldValue(soundIdFieldId(type), clean);
        setStringFieldValue(soundVolumeFieldId(type), cleanVolume);
        setStringFieldValue(soundPitchFieldId(type), cleanPitch);
        setStringFieldValue(soundDelayFieldId(type), cleanDelay);
        setStringFieldValue(soundRangeFieldId(type), cleanRange);
        // The field id is picked by type; any type other than DETECTED_SOUND writes
        // shootSoundList.
        setStringFieldValue(type == ChoiceFlyoutType.DETECTED_SOUND ? "detectedSoundList" : "shootSoundList", next);
        // Choosing a sound also enables that sound in the draft, and in the toggle when one
        // exists, so the choice takes effect without a second click.
        if (type == ChoiceFlyoutType.DETECTED_SOUND) {
            this.draft.detectedSoundList = next;
            this.draft.detectedSoundEnabled = true;
            if (this.detectedSoundEnabled != null) {
                this.detectedSoundEnabled.value = true;
                // The toggle's button is given the toggle's fresh message() so its text matches
                // the new value.
                this.detectedSoundEnabled.button.method_25355(this.detectedSoundEnabled.message());
            }
        } else if (type == ChoiceFlyoutType.SHOOT_SOUND) {
            this.draft.shootSoundList = next;
            this.draft.shootSoundEnabled = true;
            if (this.shootSoundEnabled != null) {
                this.shootSoundEnabled.value = true;
                this.shootSoundEnabled.button.method_25355(this.shootSoundEnabled.message());
            }
        }
    }

    /**
     * Resets the per-type fields to the same defaults setSingleSoundChoice uses (volume 1, pitch
     * 1, delay 0, range 16), empties the draft list and disables the sound. The toggle is synced
     * only when it exists.
     */
    private void clearFxSoundChoice(ChoiceFlyoutType type) {
        setStringFieldValue(soundIdFieldId(type), "");
        setStringFieldValue(soundVolumeFieldId(type), "1");
        setStringFieldValue(soundPitchFieldId(type), "1");
        setStringFieldValue(soundDelayFieldId(type), "0");
        setStringFieldValue(soundRangeFieldId(type), "16");
        if (type == ChoiceFlyoutType.DETECTED_SOUND) {
            this.draft.detectedSoundList = "";
            this.draft.detectedSoundEnabled = false;
            if (this.detectedSoundEnabled != null) {
                this.detectedSoundEnabled.value = false;
                this.detectedSoundEnabled.button.method_25355(this.detectedSoundEnabled.message());
            }
        } else if (type == ChoiceFlyoutType.SHOOT_SOUND) {
            this.draft.shootSoundList = "";
            this.draft.shootSoundEnabled = false;
            if (this.shootSoundEnabled != null) {
                this.shootSoundEnabled.value = false;
                this.shootSoundEnabled.button.method_25355(this.shootSoundEnabled.message());
            }
        }
    }

}
