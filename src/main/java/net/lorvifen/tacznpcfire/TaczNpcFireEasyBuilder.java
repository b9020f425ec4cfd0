/*
 * Runs a question-and-answer builder for an NPC firing policy and turns the collected answers into
 * field writes on a TaczNpcFirePolicySnapshot. questions returns the list for a Level. At
 * intermediate and expert level some follow-up questions appear only when an earlier answer in the
 * supplied map enables them, so the list has to be requested again whenever answers change.
 * Answers are strings keyed by question id and compared against Option values; answerOption,
 * recommendedOption and summaryQuestionIds read the same ids for display. A Build holds the level
 * and an immutable copy of the answers, and applyTo writes base flags, routes the answers through
 * either the beginner style presets or the per-id technical parsing, and then calls clamp on the
 * snapshot.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the answer
 * maps and Build records that callers pass around.
 */
public final class TaczNpcFireEasyBuilder {
    /**
     * Label keys shared by every boolean question, attached to its "true" and "false" options in
     * booleanQuestion.
     */
    private static final String ON_KEY = "screen.tacznpcfire.on";
    private static final String OFF_KEY = "screen.tacznpcfire.off";

    private TaczNpcFireEasyBuilder() {
    }

    /**
     * Picks both the question set and the mapping path: BEGINNER answers go through
     * applyBeginner's style presets, while INTERMEDIATE and EXPERT both go through applyTechnical
     * because their question ids overlap.
     */
    public enum Level {
        BEGINNER("beginner"),
        INTERMEDIATE("intermediate"),
        EXPERT("expert");

        private final String id;

        Level(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }
    }

    /**
     * A selectable answer: value is the exact string stored in the answer map and matched by the
     * switches below. The label is either a translation key or literal text, and null text fields
     * become "" so readers can test isEmpty instead of null. A null value throws
     * NullPointerException.
     */
    public record Option(String value, String labelKey, String descriptionKey, String literalLabel) {
        public Option {
            Objects.requireNonNull(value, "value");
            labelKey = labelKey == null ? "" : labelKey;
            descriptionKey = descriptionKey == null ? "" : descriptionKey;
            literalLabel = literalLabel == null ? "" : literalLabel;
        }

        /**
         * Translated option with no description key; used for fixed label sets such as the mode
         * questions.
         */
        public static Option translated(String value, String labelKey) {
            return new Option(value, labelKey, "", "");
        }

        /**
         * Translated option that also carries a description key; translatedOptions builds these
         * with a ".description" suffix.
         */
        public static Option translated(String value, String labelKey, String descriptionKey) {
            return new Option(value, labelKey, descriptionKey, "");
        }

        /**
         * Literal option whose label is shown as given, with empty label and description keys;
         * numeric and distance options use this.
         */
        public static Option literal(String value, String label) {
            return new Option(value, "", "", label);
        }
    }

    /**
     * One question: id is the answer-map key, and titleKey and hintKey are display keys. A null
     * hint becomes "", and a null option list becomes an empty list.
     */
    public record Question(String id, String titleKey, String hintKey, List<Option> options) {
        public Question {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(titleKey, "titleKey");
            hintKey = hintKey == null ? "" : hintKey;
            // List.copyOf makes the options immutable and throws NullPointerException if any
            // element is null.
            options = options == null ? List.of() : List.copyOf(options);
        }
    }

    /**
     * Snapshot of a finished questionnaire: the level plus answers that cannot change afterward,
     * so later edits to the caller's map do not affect applyTo or warningIds.
     */
    public record Build(Level level, Map<String, String> answers) {
        public Build {
            Objects.requireNonNull(level, "level");
            // Null answers become an empty map; Map.copyOf throws NullPointerException on a null
            // key or value, so every stored answer must be a non-null string.
            answers = answers == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(answers));
        }

        /**
         * Mutates the given snapshot in place; fields that neither the base flags nor the chosen
         * mapping touch keep whatever values the snapshot already had.
         */
        public void applyTo(TaczNpcFirePolicySnapshot snapshot) {
            Objects.requireNonNull(snapshot, "snapshot");
            // Base flags are written on every build regardless of level or answers, turning
            // firing, the policy and reloading on and leaving advanced mode off.
            snapshot.taczFireNpc = true;
            snapshot.enabled = true;
            snapshot.reload = true;
            snapshot.advancedMode = false;
            snapshot.advancedDefaultGeneralEnabled = true;

            // Only BEGINNER answers use the word-valued style ids; the other two levels store
            // digits, booleans and numbers that applyTechnical parses id by id.
            if (this.level == Level.BEGINNER) {
                applyBeginner(snapshot, this.answers);
            } else {
                applyTechnical(snapshot, this.answers);
            }

            // clamp runs after every write from both mappings, so whatever range handling it
            // applies sees the final values; moving it earlier would let later writes skip it.
            snapshot.clamp();
        }

        /**
         * Returns the ids of answer combinations that work against each other, in a fixed check
         * order, as an immutable list that is empty when nothing matches. Each check calls equals
         * on the constant, so a missing answer (null) never triggers a warning.
         */
        public List<String> warningIds() {
            List<String> warnings = new ArrayList<>();
            String tactical = this.answers.get("tactical_mode");
            String engagement = this.answers.get("engagement_mode");

            // Example: tactical_mode "0" with engagement_mode "1" or "2" adds hold_engagement,
            // while engagement_mode "0" adds nothing. The first three checks use ids that the
            // question lists ask only at intermediate or expert level (cover_enabled only at
            // expert), and static_close uses ids asked only at beginner level.
            if ("0".equals(tactical) && ("1".equals(engagement) || "2".equals(engagement))) {
                warnings.add("hold_engagement");
            }
            // Fires only for the exact pair moving_fire "false" and retreat_fire "true"; an
            // unanswered moving_fire does not count as false here.
            if ("false".equals(this.answers.get("moving_fire")) && "true".equals(this.answers.get("retreat_fire"))) {
                warnings.add("retreat_without_move_fire");
            }
            if ("false".equals(this.answers.get("cover_enabled"))) {
                warnings.add("cover_disabled");
            }
            // Beginner-only check: mobility "static" combined with range "close"; any other range,
            // or mobility "mixed", adds nothing.
            if ("static".equals(this.answers.get("combat_mobility")) && "close".equals(this.answers.get("combat_range"))) {
                warnings.add("static_close");
            }

            return List.copyOf(warnings);
        }
    }

    /**
     * A null level throws NullPointerException, and null answers are treated as empty, which hides
     * every conditional follow-up at intermediate and expert level. The beginner list ignores
     * answers and is always the same seven questions.
     */
    public static List<Question> questions(Level level, Map<String, String> answers) {
        Objects.requireNonNull(level, "level");
        Map<String, String> safeAnswers = answers == null ? Map.of() : answers;
        return switch (level) {
            case BEGINNER -> beginnerQuestions();
            case INTERMEDIATE -> intermediateQuestions(safeAnswers);
            case EXPERT -> expertQuestions(safeAnswers);
        };
    }

    /**
     * Suggests an option value for a beginner question from the "tendency" answer alone. Returns
     * "" when either argument is null, when tendency is missing or unknown, or when the question
     * is not in the table, which includes tendency itself. Example: tendency "aggressive" and
     * question "combat_range" give "close"; "cautious" and "balanced" both give "medium" there.
     */
    public static String recommendedOption(String questionId, Map<String, String> answers) {
        if (questionId == null || answers == null) {
            return "";
        }
        String tendency = answers.getOrDefault("tendency", "");
        return switch (tendency) {
            case "cautious" -> switch (questionId) {
                case "idle_style" -> "stationary";
                case "combat_mobility" -> "static";
                case "combat_range" -> "medium";
                case "reaction_style" -> "cautious";
                case "fire_style" -> "controlled";
                case "survival_style" -> "cover";
                default -> "";
            };
            case "balanced" -> switch (questionId) {
                case "idle_style" -> "return";
                case "combat_mobility" -> "mixed";
                case "combat_range" -> "medium";
                case "reaction_style" -> "balanced";
                case "fire_style" -> "balanced";
                case "survival_style" -> "balanced";
                default -> "";
            };
            case "aggressive" -> switch (questionId) {
                case "idle_style" -> "patrol";
                case "combat_mobility" -> "dynamic";
                case "combat_range" -> "close";
                case "reaction_style" -> "aggressive";
                case "fire_style" -> "sustained";
                case "survival_style" -> "pressure";
                default -> "";
            };
            default -> "";
        };
    }

    /**
     * Finds the Option matching the stored answer by rebuilding the question list for the same
     * level and answers, then scanning for the id and then for an equal value. Returns null when
     * the answer is missing, when the question is not in the current list (for example a follow-up
     * hidden by an earlier answer), or when no option value equals the stored string.
     */
    public static Option answerOption(Level level, Map<String, String> answers, String questionId) {
        if (questionId == null || answers == null) {
            return null;
        }
        String answer = answers.get(questionId);
        if (answer == null) {
            return null;
        }
        // The question list depends on the answers, so a follow-up question is only found while
        // the toggle that reveals it still holds its enabling value.
        for (Question question : questions(level, answers)) {
            if (!question.id().equals(questionId)) {
                continue;
            }
            for (Option option : question.options()) {
                if (option.value().equals(answer)) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * Fixed subset of ids to show in a summary for each level; a null level throws
     * NullPointerException from the switch. Intermediate and expert share their first four ids,
     * but intermediate ends with the preset ids burst_profile and cover_profile, while expert
     * lists accuracy and cover_enabled.
     */
    public static List<String> summaryQuestionIds(Level level) {
        return switch (level) {
            case BEGINNER -> List.of(
                    "tendency",
                    "idle_style",
                    "combat_mobility",
                    "combat_range",
                    "fire_style",
                    "survival_style"
            );
            case INTERMEDIATE -> List.of(
                    "idle_mode",
                    "detect_distance",
                    "tactical_mode",
                    "engagement_mode",
                    "burst_profile",
                    "cover_profile"
            );
            case EXPERT -> List.of(
                    "idle_mode",
                    "detect_distance",
                    "tactical_mode",
                    "engagement_mode",
                    "accuracy",
                    "cover_enabled"
            );
        };
    }

    /**
     * Seven fixed questions whose option values are words that applyBeginner and recommendedOption
     * switch on, so renaming a value here means changing those switches too. tendency and
     * reaction_style both use the temperament option group and show the same choices under
     * different ids; idle_style borrows the idle movement mode labels but stores words, not
     * digits.
     */
    private static List<Question> beginnerQuestions() {
        return List.of(
                question(
                        "tendency",
                        "screen.tacznpcfire.easy_builder.question.tendency.title",
                        "screen.tacznpcfire.easy_builder.question.tendency.hint",
                        translatedOptions("temperament", "cautious", "balanced", "aggressive")
                ),
                question(
                        "idle_style",
                        "screen.tacznpcfire.easy_builder.question.idle.title",
                        "screen.tacznpcfire.easy_builder.question.idle.hint",
                        List.of(
                                translated("stationary", "screen.tacznpcfire.idle_movement_mode.0"),
                                translated("patrol", "screen.tacznpcfire.idle_movement_mode.1"),
                                translated("return", "screen.tacznpcfire.idle_movement_mode.2")
                        )
                ),
                question(
                        "combat_mobility",
                        "screen.tacznpcfire.easy_builder.question.movement.title",
                        "screen.tacznpcfire.easy_builder.question.movement.hint",
                        translatedOptions("movement", "dynamic", "static", "mixed")
                ),
                question(
                        "combat_range",
                        "screen.tacznpcfire.easy_builder.question.range.title",
                        "screen.tacznpcfire.easy_builder.question.range.hint",
                        translatedOptions("range", "close", "medium", "long")
                ),
                question(
                        "reaction_style",
                        "screen.tacznpcfire.easy_builder.question.temperament.title",
                        "screen.tacznpcfire.easy_builder.question.temperament.hint",
                        translatedOptions("temperament", "cautious", "balanced", "aggressive")
                ),
                question(
                        "fire_style",
                        "screen.tacznpcfire.easy_builder.question.fire.title",
                        "screen.tacznpcfire.easy_builder.question.fire.hint",
                        translatedOptions("fire", "controlled", "balanced", "sustained")
                ),
                question(
                        "survival_style",
                        "screen.tacznpcfire.easy_builder.question.survival.title",
                        "screen.tacznpcfire.easy_builder.question.survival.hint",
                        translatedOptions("survival", "cover", "balanced", "pressure")
                )
        );
    }

    /**
     * Builds the intermediate list in display order, inserting each follow-up right after the
     * question that enables it. applyTechnical reads every known id whether or not it is currently
     * listed, so an answer still in the map for a hidden follow-up is still written.
     */
    private static List<Question> intermediateQuestions(Map<String, String> answers) {
        List<Question> questions = new ArrayList<>();
        questions.add(idleModeQuestion());
        String idleMode = answers.get("idle_mode");
        // The home radius follow-up appears only when idle_mode is answered and not "0"; an
        // unanswered idle_mode also hides it.
        if (idleMode != null && !"0".equals(idleMode)) {
            // Plain number labels become option values unchanged, so "16" is stored as "16" and
            // parsed to 16.0 by setDouble.
            questions.add(numericQuestion(
                    "idle_home_radius",
                    "screen.tacznpcfire.idle_home_radius",
                    "tooltip.tacznpcfire.idle_home_radius",
                    "8",
                    "16",
                    "32"
            ));
        }
        questions.add(soundInvestigationQuestion());
        // Degree labels lose their "°" in numericValue, so "140°" shows as the label and stores
        // "140".
        questions.add(numericQuestion(
                "awareness_fov",
                "screen.tacznpcfire.awareness_fov",
                "tooltip.tacznpcfire.awareness_fov",
                "90°",
                "140°",
                "180°",
                "360°"
        ));
        questions.add(numericQuestion(
                "detect_distance",
                "screen.tacznpcfire.detect_distance",
                "tooltip.tacznpcfire.detect_distance",
                "32",
                "48",
                "64",
                "96"
        ));
        // " ms" is stripped for the value, so "450 ms" stores "450", which setLong writes as 450
        // to detectToCombatMs.
        questions.add(numericQuestion(
                "detect_delay",
                "screen.tacznpcfire.detect_to_combat_ms",
                "tooltip.tacznpcfire.detect_to_combat_ms",
                "200 ms",
                "450 ms",
                "700 ms",
                "1200 ms"
        ));
        // Digit-valued mode questions are shared with the expert list, so both levels store the
        // same values for tactical_mode and engagement_mode.
        questions.add(tacticalModeQuestion());
        questions.add(numericQuestion(
                "reposition_min",
                "screen.tacznpcfire.tactical_reposition_min_ms",
                "tooltip.tacznpcfire.tactical_reposition_min_ms",
                "500 ms",
                "1000 ms",
                "2000 ms",
                "4000 ms"
        ));
        questions.add(numericQuestion(
                "reposition_max",
                "screen.tacznpcfire.tactical_reposition_max_ms",
                "tooltip.tacznpcfire.tactical_reposition_max_ms",
                "1200 ms",
                "2500 ms",
                "4000 ms",
                "7000 ms"
        ));
        questions.add(engagementModeQuestion());
        questions.add(numericQuestion(
                "approach_distance",
                "screen.tacznpcfire.approach_distance",
                "tooltip.tacznpcfire.approach_distance",
                "7",
                "12",
                "18",
                "28"
        ));
        questions.add(booleanQuestion(
                "moving_fire",
                "screen.tacznpcfire.move_while_firing",
                "tooltip.tacznpcfire.move_while_firing"
        ));
        questions.add(booleanQuestion(
                "retreat_fire",
                "screen.tacznpcfire.retreat_fire",
                "tooltip.tacznpcfire.retreat_fire"
        ));
        questions.add(numericQuestion(
                "ally_spacing",
                "screen.tacznpcfire.ally_spacing",
                "tooltip.tacznpcfire.ally_spacing",
                "2",
                "4",
                "7",
                "10"
        ));
        // Stores the fire preset words controlled, balanced or sustained, which applyTechnical
        // passes to applyFireProfile, the same mapping that beginner fire_style uses. Later per-id
        // answers such as suppression can then override parts of the preset.
        questions.add(question(
                "burst_profile",
                "screen.tacznpcfire.burst_fire",
                "tooltip.tacznpcfire.burst_fire",
                translatedOptions("fire", "controlled", "balanced", "sustained")
        ));
        questions.add(booleanQuestion(
                "suppression",
                "screen.tacznpcfire.suppression_fire",
                "tooltip.tacznpcfire.suppression_fire"
        ));
        // Duration and watch follow-ups are listed only while suppression is exactly "true".
        if ("true".equals(answers.get("suppression"))) {
            questions.add(numericQuestion(
                    "suppression_duration",
                    "screen.tacznpcfire.suppression_fire_duration_ms",
                    "tooltip.tacznpcfire.suppression_fire_duration_ms",
                    "1000 ms",
                    "2500 ms",
                    "5000 ms"
            ));
            questions.add(numericQuestion(
                    "post_watch",
                    "screen.tacznpcfire.post_suppression_watch_ms",
                    "tooltip.tacznpcfire.post_suppression_watch_ms",
                    "0 ms",
                    "750 ms",
                    "1500 ms",
                    "3000 ms"
            ));
        }
        // "85%" stores "85", which setDouble writes as 85.0, the same percent scale as the
        // beginner presets such as 72.0.
        questions.add(numericQuestion(
                "accuracy",
                "screen.tacznpcfire.accuracy",
                "tooltip.tacznpcfire.accuracy",
                "50%",
                "70%",
                "85%",
                "95%"
        ));
        questions.add(booleanQuestion(
                "accuracy_ramp",
                "screen.tacznpcfire.accuracy_ramp_enabled",
                "tooltip.tacznpcfire.accuracy_ramp_enabled"
        ));
        // Ramp follow-ups appear only while accuracy_ramp is "true"; the intermediate list has no
        // min-speed option, unlike the expert list.
        if ("true".equals(answers.get("accuracy_ramp"))) {
            questions.add(numericQuestion(
                    "accuracy_ramp_max",
                    "screen.tacznpcfire.accuracy_ramp_max",
                    "tooltip.tacznpcfire.accuracy_ramp_max",
                    "80%",
                    "90%",
                    "95%",
                    "100%"
            ));
            questions.add(numericQuestion(
                    "accuracy_ramp_time",
                    "screen.tacznpcfire.accuracy_ramp_time_ms",
                    "tooltip.tacznpcfire.accuracy_ramp_time_ms",
                    "2000 ms",
                    "4000 ms",
                    "7000 ms"
            ));
            questions.add(numericQuestion(
                    "accuracy_ramp_range",
                    "screen.tacznpcfire.accuracy_ramp_max_range",
                    "tooltip.tacznpcfire.accuracy_ramp_max_range",
                    "16",
                    "32",
                    "48",
                    "64"
            ));
        }
        // Stores one of four cover preset words that applyCoverProfile maps to fixed groups of
        // cover settings, instead of the individual cover toggles asked at expert level.
        questions.add(question(
                "cover_profile",
                "screen.tacznpcfire.cover.enabled",
                "tooltip.tacznpcfire.cover.enabled",
                translatedOptions("cover_profile", "disabled", "light", "balanced", "strong")
        ));
        // Stores hold, melee, unarmed or auto, each mapped by applyAmmoFallback to a fixed
        // combination of three switching flags.
        questions.add(question(
                "ammo_fallback",
                "screen.tacznpcfire.ammo_aware_switching",
                "tooltip.tacznpcfire.ammo_aware_switching",
                translatedOptions("ammo_fallback", "hold", "melee", "unarmed", "auto")
        ));
        return List.copyOf(questions);
    }

    /**
     * Expert list in display order, with wider option ranges and more follow-ups than intermediate
     * but the same ids where they overlap, so applyTechnical handles both levels.
     */
    private static List<Question> expertQuestions(Map<String, String> answers) {
        List<Question> questions = new ArrayList<>();
        questions.add(idleModeQuestion());
        String idleMode = answers.get("idle_mode");
        // Same rule as intermediate: the home radius follow-up appears for any answered idle_mode
        // except "0".
        if (idleMode != null && !"0".equals(idleMode)) {
            questions.add(numericQuestion(
                    "idle_home_radius",
                    "screen.tacznpcfire.idle_home_radius",
                    "tooltip.tacznpcfire.idle_home_radius",
                    "4",
                    "8",
                    "16",
                    "32",
                    "64"
            ));
        }
        // The patrol wait follow-up appears only for idle_mode "1" or "3"; "2" gets a home radius
        // but no wait. Its labels are bare tick counts, so values equal labels.
        if ("1".equals(idleMode) || "3".equals(idleMode)) {
            questions.add(numericQuestion(
                    "patrol_wait",
                    "screen.tacznpcfire.idle_patrol_wait_ticks",
                    "tooltip.tacznpcfire.idle_patrol_wait_ticks",
                    "0",
                    "40",
                    "80",
                    "160"
            ));
        }
        questions.add(soundInvestigationQuestion());
        // Values are digits parsed by setInt into idleWeaponPose; the list is in display order 2,
        // 0, 3, 1, which is not numeric order, so a value's position says nothing about its
        // number.
        questions.add(question(
                "idle_weapon_pose",
                "screen.tacznpcfire.idle_weapon_pose",
                "tooltip.tacznpcfire.idle_weapon_pose",
                List.of(
                        translated("2", "screen.tacznpcfire.idle_weapon_pose.2"),
                        translated("0", "screen.tacznpcfire.idle_weapon_pose.0"),
                        translated("3", "screen.tacznpcfire.idle_weapon_pose.3"),
                        translated("1", "screen.tacznpcfire.idle_weapon_pose.1")
                )
        ));
        questions.add(booleanQuestion(
                "idle_visual_scan",
                "screen.tacznpcfire.idle_visual_scan",
                "tooltip.tacznpcfire.idle_visual_scan"
        ));
        questions.add(booleanQuestion(
                "idle_damage_alert",
                "screen.tacznpcfire.idle_damage_alert",
                "tooltip.tacznpcfire.idle_damage_alert"
        ));
        questions.add(booleanQuestion(
                "last_seen_memory",
                "screen.tacznpcfire.idle_last_seen_memory",
                "tooltip.tacznpcfire.idle_last_seen_memory"
        ));
        questions.add(numericQuestion(
                "awareness_fov",
                "screen.tacznpcfire.awareness_fov",
                "tooltip.tacznpcfire.awareness_fov",
                "60°",
                "90°",
                "120°",
                "180°",
                "270°",
                "360°"
        ));
        questions.add(numericQuestion(
                "detect_distance",
                "screen.tacznpcfire.detect_distance",
                "tooltip.tacznpcfire.detect_distance",
                "16",
                "32",
                "48",
                "64",
                "96",
                "128"
        ));
        questions.add(numericQuestion(
                "detect_delay",
                "screen.tacznpcfire.detect_to_combat_ms",
                "tooltip.tacznpcfire.detect_to_combat_ms",
                "0 ms",
                "200 ms",
                "450 ms",
                "700 ms",
                "1200 ms",
                "2000 ms"
        ));
        // "0°" stores "0", and "360°" stores "360", parsed by setDouble into
        // instantCombatAngleDegrees.
        questions.add(numericQuestion(
                "instant_angle",
                "screen.tacznpcfire.detect_angle",
                "tooltip.tacznpcfire.instant_combat_angle",
                "0°",
                "20°",
                "45°",
                "90°",
                "180°",
                "360°"
        ));
        // Mixes one translated "off" value with literal distance values; applyTechnical handles
        // this id separately, turning close detection off for "off" and using the number as the
        // distance otherwise.
        questions.add(question(
                "close_detection",
                "screen.tacznpcfire.close_detection",
                "tooltip.tacznpcfire.close_detection",
                List.of(
                        translated("off", "screen.tacznpcfire.off"),
                        literal("2.5", "2.5"),
                        literal("4", "4"),
                        literal("8", "8")
                )
        ));
        questions.add(tacticalModeQuestion());
        questions.add(numericQuestion(
                "ally_spacing",
                "screen.tacznpcfire.ally_spacing",
                "tooltip.tacznpcfire.ally_spacing",
                "0",
                "2",
                "4",
                "8",
                "12",
                "16"
        ));
        questions.add(engagementModeQuestion());
        // approach_distance is asked only for engagement_mode "1" and retreat_distance only for
        // "2"; with "0" neither appears.
        if ("1".equals(answers.get("engagement_mode"))) {
            questions.add(numericQuestion(
                    "approach_distance",
                    "screen.tacznpcfire.approach_distance",
                    "tooltip.tacznpcfire.approach_distance",
                    "4",
                    "8",
                    "12",
                    "16",
                    "24",
                    "32",
                    "48",
                    "64"
            ));
        }
        if ("2".equals(answers.get("engagement_mode"))) {
            questions.add(numericQuestion(
                    "retreat_distance",
                    "screen.tacznpcfire.retreat_distance",
                    "tooltip.tacznpcfire.retreat_distance",
                    "4",
                    "8",
                    "12",
                    "16",
                    "24",
                    "32",
                    "48",
                    "64"
            ));
        }
        // Values can be decimal, for example "3.25", which is why tactical_step is read with
        // setDouble; setInt would turn it into 0.
        questions.add(numericQuestion(
                "tactical_step",
                "screen.tacznpcfire.tactical_move_step",
                "tooltip.tacznpcfire.tactical_move_step",
                "1",
                "2",
                "3.25",
                "5",
                "8"
        ));
        questions.add(numericQuestion(
                "tactical_speed",
                "screen.tacznpcfire.tactical_step_speed",
                "tooltip.tacznpcfire.tactical_step_speed",
                "2",
                "4",
                "5",
                "6",
                "8"
        ));
        questions.add(numericQuestion(
                "reposition_min",
                "screen.tacznpcfire.tactical_reposition_min_ms",
                "tooltip.tacznpcfire.tactical_reposition_min_ms",
                "250 ms",
                "500 ms",
                "1000 ms",
                "2000 ms",
                "5000 ms"
        ));
        questions.add(numericQuestion(
                "reposition_max",
                "screen.tacznpcfire.tactical_reposition_max_ms",
                "tooltip.tacznpcfire.tactical_reposition_max_ms",
                "500 ms",
                "1000 ms",
                "2500 ms",
                "5000 ms",
                "10000 ms"
        ));
        questions.add(booleanQuestion(
                "moving_fire",
                "screen.tacznpcfire.move_while_firing",
                "tooltip.tacznpcfire.move_while_firing"
        ));
        // The walk speed follow-up appears only while moving_fire is "true"; retreat_fire below
        // follows the same pattern.
        if ("true".equals(answers.get("moving_fire"))) {
            questions.add(numericQuestion(
                    "move_fire_speed",
                    "screen.tacznpcfire.move_fire_walk_speed",
                    "tooltip.tacznpcfire.move_fire_walk_speed",
                    "2",
                    "4",
                    "5",
                    "6",
                    "8"
            ));
        }
        questions.add(booleanQuestion(
                "retreat_fire",
                "screen.tacznpcfire.retreat_fire",
                "tooltip.tacznpcfire.retreat_fire"
        ));
        if ("true".equals(answers.get("retreat_fire"))) {
            questions.add(numericQuestion(
                    "retreat_fire_speed",
                    "screen.tacznpcfire.retreat_fire_walk_speed",
                    "tooltip.tacznpcfire.retreat_fire_walk_speed",
                    "2",
                    "4",
                    "5",
                    "6",
                    "8"
            ));
        }
        questions.add(booleanQuestion(
                "burst_enabled",
                "screen.tacznpcfire.burst_fire",
                "tooltip.tacznpcfire.burst_fire"
        ));
        // Burst follow-ups appear only while burst_enabled is "true". min and max are separate
        // questions written separately, so nothing here requires the chosen min to be at most the
        // chosen max.
        if ("true".equals(answers.get("burst_enabled"))) {
            questions.add(numericQuestion(
                    "burst_min",
                    "screen.tacznpcfire.burst_fire_min_shots",
                    "tooltip.tacznpcfire.burst_fire_min_shots",
                    "2",
                    "3",
                    "4",
                    "5",
                    "8",
                    "10"
            ));
            questions.add(numericQuestion(
                    "burst_max",
                    "screen.tacznpcfire.burst_fire_max_shots",
                    "tooltip.tacznpcfire.burst_fire_max_shots",
                    "2",
                    "3",
                    "4",
                    "5",
                    "8",
                    "10",
                    "15",
                    "30"
            ));
            questions.add(numericQuestion(
                    "burst_pause",
                    "screen.tacznpcfire.burst_fire_pause_ms",
                    "tooltip.tacznpcfire.burst_fire_pause_ms",
                    "150 ms",
                    "350 ms",
                    "600 ms",
                    "900 ms",
                    "1500 ms"
            ));
        }
        questions.add(numericQuestion(
                "accuracy",
                "screen.tacznpcfire.accuracy",
                "tooltip.tacznpcfire.accuracy",
                "25%",
                "50%",
                "65%",
                "75%",
                "90%",
                "100%"
        ));
        questions.add(booleanQuestion(
                "accuracy_ramp",
                "screen.tacznpcfire.accuracy_ramp_enabled",
                "tooltip.tacznpcfire.accuracy_ramp_enabled"
        ));
        if ("true".equals(answers.get("accuracy_ramp"))) {
            questions.add(numericQuestion(
                    "accuracy_ramp_max",
                    "screen.tacznpcfire.accuracy_ramp_max",
                    "tooltip.tacznpcfire.accuracy_ramp_max",
                    "50%",
                    "65%",
                    "75%",
                    "85%",
                    "95%",
                    "100%"
            ));
            questions.add(numericQuestion(
                    "accuracy_ramp_time",
                    "screen.tacznpcfire.accuracy_ramp_time_ms",
                    "tooltip.tacznpcfire.accuracy_ramp_time_ms",
                    "500 ms",
                    "1000 ms",
                    "2000 ms",
                    "4000 ms",
                    "8000 ms",
                    "15000 ms"
            ));
            questions.add(numericQuestion(
                    "accuracy_ramp_range",
                    "screen.tacznpcfire.accuracy_ramp_max_range",
                    "tooltip.tacznpcfire.accuracy_ramp_max_range",
                    "8",
                    "16",
                    "24",
                    "32",
                    "48",
                    "64",
                    "96",
                    "128"
            ));
            // Small decimal values such as "0.01" need no unit stripping and are written by
            // setDouble.
            questions.add(numericQuestion(
                    "accuracy_ramp_min_speed",
                    "screen.tacznpcfire.accuracy_ramp_min_speed",
                    "tooltip.tacznpcfire.accuracy_ramp_min_speed",
                    "0",
                    "0.01",
                    "0.02",
                    "0.05",
                    "0.1",
                    "0.2"
            ));
        }
        questions.add(booleanQuestion(
                "suppression",
                "screen.tacznpcfire.suppression_fire",
                "tooltip.tacznpcfire.suppression_fire"
        ));
        if ("true".equals(answers.get("suppression"))) {
            questions.add(numericQuestion(
                    "suppression_duration",
                    "screen.tacznpcfire.suppression_fire_duration_ms",
                    "tooltip.tacznpcfire.suppression_fire_duration_ms",
                    "1000 ms",
                    "2500 ms",
                    "5000 ms",
                    "10000 ms"
            ));
            questions.add(numericQuestion(
                    "post_watch",
                    "screen.tacznpcfire.post_suppression_watch_ms",
                    "tooltip.tacznpcfire.post_suppression_watch_ms",
                    "0 ms",
                    "500 ms",
                    "1000 ms",
                    "1500 ms",
                    "3000 ms",
                    "5000 ms"
            ));
        }
        questions.add(numericQuestion(
                "melee_switch_range",
                "screen.tacznpcfire.melee_switch_range",
                "tooltip.tacznpcfire.melee_switch_range",
                "2",
                "4",
                "6",
                "8",
                "12",
                "16"
        ));
        questions.add(booleanQuestion(
                "cover_enabled",
                "screen.tacznpcfire.cover.enabled",
                "tooltip.tacznpcfire.cover.enabled"
        ));
        // Cover detail questions appear only while cover_enabled is "true".
        if ("true".equals(answers.get("cover_enabled"))) {
            questions.add(booleanQuestion(
                    "cover_on_damage",
                    "screen.tacznpcfire.cover.on_damage",
                    "tooltip.tacznpcfire.cover.on_damage"
            ));
            questions.add(booleanQuestion(
                    "cover_on_repeated",
                    "screen.tacznpcfire.cover.on_repeated_damage",
                    "tooltip.tacznpcfire.cover.on_repeated_damage"
            ));
            questions.add(booleanQuestion(
                    "cover_on_low_health",
                    "screen.tacznpcfire.cover.on_low_health",
                    "tooltip.tacznpcfire.cover.on_low_health"
            ));
            questions.add(booleanQuestion(
                    "cover_on_reload",
                    "screen.tacznpcfire.cover.on_reload",
                    "tooltip.tacznpcfire.cover.on_reload"
            ));
            questions.add(booleanQuestion(
                    "cover_on_grenade",
                    "screen.tacznpcfire.cover.on_grenade",
                    "tooltip.tacznpcfire.cover.on_grenade"
            ));
            // Whole-number labels only, because applyTechnical writes this id with setInt.
            questions.add(numericQuestion(
                    "cover_search_radius",
                    "screen.tacznpcfire.cover.search_radius",
                    "tooltip.tacznpcfire.cover.search_radius",
                    "3",
                    "6",
                    "8",
                    "10",
                    "12"
            ));
            questions.add(numericQuestion(
                    "cover_hold",
                    "screen.tacznpcfire.cover.hold_ms",
                    "tooltip.tacznpcfire.cover.hold_ms",
                    "800 ms",
                    "1600 ms",
                    "2500 ms",
                    "4000 ms"
            ));
            // Choosing "0" also turns peeking off in applyTechnical, because peekEnabled is
            // derived from the count being above zero.
            questions.add(numericQuestion(
                    "cover_peek_cycles",
                    "screen.tacznpcfire.cover.max_peek_cycles",
                    "tooltip.tacznpcfire.cover.max_peek_cycles",
                    "0",
                    "1",
                    "2",
                    "3",
                    "4"
            ));
        }
        // numericValue drops the "x", so "0.4x" stores "0.4" and "1x" stores "1" for
        // reloadWalkSpeedMultiplier.
        questions.add(numericQuestion(
                "reload_movement",
                "screen.tacznpcfire.reload_walk_speed_multiplier",
                "tooltip.tacznpcfire.reload_walk_speed_multiplier",
                "0x",
                "0.4x",
                "0.7x",
                "1x"
        ));
        questions.add(question(
                "ammo_fallback",
                "screen.tacznpcfire.ammo_aware_switching",
                "tooltip.tacznpcfire.ammo_aware_switching",
                translatedOptions("ammo_fallback", "hold", "melee", "unarmed", "auto")
        ));
        return List.copyOf(questions);
    }

    /**
     * Shared idle movement question; digits "0" to "3" are parsed by setInt, and the follow-up
     * rules above test the stored digit strings.
     */
    private static Question idleModeQuestion() {
        return question(
                "idle_mode",
                "screen.tacznpcfire.idle_movement_mode",
                "tooltip.tacznpcfire.idle_movement_mode",
                List.of(
                        translated("0", "screen.tacznpcfire.idle_movement_mode.0"),
                        translated("1", "screen.tacznpcfire.idle_movement_mode.1"),
                        translated("2", "screen.tacznpcfire.idle_movement_mode.2"),
                        translated("3", "screen.tacznpcfire.idle_movement_mode.3")
                )
        );
    }

    /**
     * Shared sound question; in applyTechnical the digit sets idleSoundInvestigation, and any
     * value except "0" also turns sound detection on.
     */
    private static Question soundInvestigationQuestion() {
        return question(
                "sound_investigation",
                "screen.tacznpcfire.idle_sound_investigation",
                "tooltip.tacznpcfire.idle_sound_investigation",
                List.of(
                        translated("0", "screen.tacznpcfire.idle_sound_investigation.0"),
                        translated("1", "screen.tacznpcfire.idle_sound_investigation.1"),
                        translated("2", "screen.tacznpcfire.idle_sound_investigation.2")
                )
        );
    }

    private static Question tacticalModeQuestion() {
        return question(
                "tactical_mode",
                "screen.tacznpcfire.tactical_mode",
                "tooltip.tacznpcfire.tactical_mode",
                List.of(
                        translated("0", "screen.tacznpcfire.tactical_mode.0"),
                        translated("1", "screen.tacznpcfire.tactical_mode.1"),
                        translated("2", "screen.tacznpcfire.tactical_mode.2"),
                        translated("3", "screen.tacznpcfire.tactical_mode.3"),
                        translated("4", "screen.tacznpcfire.tactical_mode.4")
                )
        );
    }

    private static Question engagementModeQuestion() {
        return question(
                "engagement_mode",
                "screen.tacznpcfire.engagement_mode",
                "tooltip.tacznpcfire.engagement_mode",
                List.of(
                        translated("0", "screen.tacznpcfire.engagement_mode.0"),
                        translated("1", "screen.tacznpcfire.engagement_mode.1"),
                        translated("2", "screen.tacznpcfire.engagement_mode.2")
                )
        );
    }

    /**
     * Values "true" and "false" are what the follow-up checks and warningIds compare against, and
     * what Boolean.parseBoolean reads in setBoolean.
     */
    private static Question booleanQuestion(String id, String titleKey, String hintKey) {
        return question(id, titleKey, hintKey, List.of(translated("true", ON_KEY), translated("false", OFF_KEY)));
    }

    /**
     * Keeps each trimmed label for display and derives the stored value from it with numericValue,
     * for example "1200 ms" gives label "1200 ms" and value "1200". A null label array gives no
     * options, and a null label gives an empty label and value.
     */
    private static Question numericQuestion(String id, String titleKey, String hintKey, String... labels) {
        List<Option> options = new ArrayList<>();
        if (labels != null) {
            for (String label : labels) {
                String clean = label == null ? "" : label.trim();
                options.add(literal(numericValue(clean), clean));
            }
        }
        return question(id, titleKey, hintKey, options);
    }

    private static Question question(String id, String titleKey, String hintKey, List<Option> options) {
        return new Question(id, titleKey, hintKey, options);
    }

    /**
     * Derives label keys from group and value: group "fire" with value "controlled" gives
     * "screen.tacznpcfire.easy_builder.fire.controlled" plus the same key ending in
     * ".description". A null values array returns an empty list; the returned list stays mutable
     * until Question copies it.
     */
    private static List<Option> translatedOptions(String group, String... values) {
        List<Option> options = new ArrayList<>();
        if (values == null) {
            return options;
        }
        for (String value : values) {
            String prefix = "screen.tacznpcfire.easy_builder." + group + "." + value;
            options.add(translated(value, prefix, prefix + ".description"));
        }
        return options;
    }

    /**
     * Thin wrappers over the Option factories that keep the question builders short.
     */
    private static Option translated(String value, String labelKey) {
        return Option.translated(value, labelKey);
    }

    private static Option translated(String value, String labelKey, String descriptionKey) {
        return Option.translated(value, labelKey, descriptionKey);
    }

    private static Option literal(String value, String label) {
        return Option.literal(value, label);
    }

    // Strips display units from a label so the remainder can be parsed as a number.
    private static String numericValue(String label) {
        if (label == null) {
            return "";
        }
        // Each unit is removed wherever it occurs, " ms" together with its leading space and every
        // "x" character, then the result is trimmed; "700 ms" gives "700", "95%" gives "95" and
        // "0.7x" gives "0.7".
        return label
                .replace("°", "")
                .replace("%", "")
                .replace(" ms", "")
                .replace("x", "")
                .trim();
    }

    /**
     * Maps beginner style words to preset snapshot values. Each switch has an empty default, so a
     * missing or unknown answer leaves that group of fields as the snapshot had them. The tendency
     * answer is not read here; it only feeds recommendedOption.
     */
    private static void applyBeginner(TaczNpcFirePolicySnapshot snapshot, Map<String, String> answers) {
        switch (answers.getOrDefault("idle_style", "")) {
            // Each idle preset writes a different set of fields: stationary leaves idleHomeRadius
            // unchanged, and return leaves idleWeaponPose unchanged.
            case "stationary" -> {
                snapshot.idleMovementMode = 0;
                snapshot.idleSoundInvestigation = 1;
                snapshot.idleWeaponPose = 1;
            }
            case "patrol" -> {
                snapshot.idleMovementMode = 1;
                snapshot.idleHomeRadius = 16.0;
                snapshot.idleSoundInvestigation = 2;
                snapshot.idleWeaponPose = 0;
            }
            case "return" -> {
                snapshot.idleMovementMode = 2;
                snapshot.idleHomeRadius = 12.0;
                snapshot.idleSoundInvestigation = 1;
            }
            default -> {
            }
        }

        switch (answers.getOrDefault("combat_mobility", "")) {
            case "dynamic" -> {
                snapshot.moveWhileFiring = true;
                snapshot.tacticalMode = 1;
                snapshot.tacticalMoveStep = 3.5;
                snapshot.tacticalStepSpeed = 5.5;
                snapshot.tacticalRepositionMinMs = 600L;
                snapshot.tacticalRepositionMaxMs = 1800L;
            }
            // The static preset leaves tacticalMoveStep and tacticalStepSpeed at their previous
            // values and only lengthens the reposition interval.
            case "static" -> {
                snapshot.moveWhileFiring = false;
                snapshot.tacticalMode = 0;
                snapshot.tacticalRepositionMinMs = 2500L;
                snapshot.tacticalRepositionMaxMs = 5000L;
            }
            case "mixed" -> {
                snapshot.moveWhileFiring = true;
                snapshot.tacticalMode = 2;
                snapshot.tacticalMoveStep = 2.75;
                snapshot.tacticalStepSpeed = 5.0;
                snapshot.tacticalRepositionMinMs = 1000L;
                snapshot.tacticalRepositionMaxMs = 2800L;
            }
            default -> {
            }
        }

        // engagementMode depends on both range and mobility, so mobility is read again here.
        // Traces: close with static gives 0, close with dynamic gives 1, medium with dynamic gives
        // 1, medium with mixed gives 0, long with static gives 0, long with mixed gives 2. With no
        // mobility answer, close gives 1, medium 0 and long 2.
        String mobility = answers.getOrDefault("combat_mobility", "");
        switch (answers.getOrDefault("combat_range", "")) {
            case "close" -> {
                // Each range preset writes detectDistance and maxDistance as the same value, along
                // with approach, retreat, melee range and accuracy.
                snapshot.detectDistance = 36.0;
                snapshot.maxDistance = 36.0;
                snapshot.approachDistance = 7.0;
                snapshot.retreatDistance = 4.0;
                snapshot.meleeSwitchRange = 4.5;
                snapshot.accuracy = 62.0;
                snapshot.engagementMode = "static".equals(mobility) ? 0 : 1;
            }
            case "medium" -> {
                snapshot.detectDistance = 48.0;
                snapshot.maxDistance = 48.0;
                snapshot.approachDistance = 14.0;
                snapshot.retreatDistance = 10.0;
                snapshot.meleeSwitchRange = 5.0;
                snapshot.accuracy = 72.0;
                snapshot.engagementMode = "dynamic".equals(mobility) ? 1 : 0;
            }
            case "long" -> {
                snapshot.detectDistance = 80.0;
                snapshot.maxDistance = 80.0;
                snapshot.approachDistance = 32.0;
                snapshot.retreatDistance = 28.0;
                snapshot.meleeSwitchRange = 7.0;
                snapshot.accuracy = 90.0;
                snapshot.engagementMode = "static".equals(mobility) ? 0 : 2;
            }
            default -> {
            }
        }

        // Reaction presets trade detection delay against the instant-combat angle: cautious gives
        // 700 ms and 25°, aggressive gives 180 ms and 70°.
        switch (answers.getOrDefault("reaction_style", "")) {
            case "cautious" -> {
                snapshot.detectToCombatMs = 700L;
                snapshot.instantCombatAngleDegrees = 25.0;
            }
            case "balanced" -> {
                snapshot.detectToCombatMs = 450L;
                snapshot.instantCombatAngleDegrees = 45.0;
            }
            case "aggressive" -> {
                snapshot.detectToCombatMs = 180L;
                snapshot.instantCombatAngleDegrees = 70.0;
            }
            default -> {
            }
        }

        // Both helpers return early on null and ignore unknown words. survival_style "cover"
        // selects the strong cover preset, "pressure" the light one, and "balanced" the balanced
        // one.
        applyFireProfile(snapshot, answers.get("fire_style"));
        applyCoverProfile(snapshot, answers.get("survival_style"));
    }

    /**
     * Applies the three preset ids first and then every per-id answer, so a later explicit answer
     * overrides the preset's value. Example: burst_profile "sustained" sets suppressionFireEnabled
     * true, then suppression "false" writes false, and the final value is false. Each setter does
     * nothing when its id is absent, and a numeric answer that fails to parse is written as zero.
     */
    private static void applyTechnical(TaczNpcFirePolicySnapshot snapshot, Map<String, String> answers) {
        applyFireProfile(snapshot, answers.get("burst_profile"));
        applyCoverProfile(snapshot, answers.get("cover_profile"));
        applyAmmoFallback(snapshot, answers.get("ammo_fallback"));

        setInt(answers, "idle_mode", value -> snapshot.idleMovementMode = value);
        setDouble(answers, "idle_home_radius", value -> snapshot.idleHomeRadius = value);
        setInt(answers, "patrol_wait", value -> snapshot.idlePatrolWaitTicks = value);
        // One answer drives two fields: "0" sets idleSoundInvestigation to 0 and
        // soundDetectionEnabled to false, and "2" sets 2 and true.
        setInt(answers, "sound_investigation", value -> {
            snapshot.idleSoundInvestigation = value;
            snapshot.soundDetectionEnabled = value != 0;
        });
        setInt(answers, "idle_weapon_pose", value -> snapshot.idleWeaponPose = value);
        setBoolean(answers, "idle_visual_scan", value -> snapshot.idleVisualScan = value);
        setBoolean(answers, "idle_damage_alert", value -> snapshot.idleDamageAlert = value);
        setBoolean(answers, "last_seen_memory", value -> snapshot.idleLastSeenMemory = value);

        setDouble(answers, "awareness_fov", value -> snapshot.awarenessFovDegrees = value);
        // One answer sets both distances to the same value, as the beginner range presets do.
        setDouble(answers, "detect_distance", value -> {
            snapshot.detectDistance = value;
            snapshot.maxDistance = value;
        });
        setLong(answers, "detect_delay", value -> snapshot.detectToCombatMs = value);
        setDouble(answers, "instant_angle", value -> snapshot.instantCombatAngleDegrees = value);
        // Handled outside the setters because "off" is not a number. "off" only disables close
        // detection and keeps the stored distance. Any other value enables it and parses the
        // distance with the current distance as fallback, so an unparseable value keeps the old
        // distance instead of writing 0.0 as setDouble would.
        String closeDetection = answers.get("close_detection");
        if (closeDetection != null) {
            snapshot.closeDetectionEnabled = !"off".equals(closeDetection);
            if (snapshot.closeDetectionEnabled) {
                snapshot.closeDetectionDistance = parseDouble(closeDetection, snapshot.closeDetectionDistance);
            }
        }

        setInt(answers, "tactical_mode", value -> snapshot.tacticalMode = value);
        setDouble(answers, "ally_spacing", value -> snapshot.allySpacing = value);
        setInt(answers, "engagement_mode", value -> snapshot.engagementMode = value);
        setDouble(answers, "approach_distance", value -> snapshot.approachDistance = value);
        setDouble(answers, "retreat_distance", value -> snapshot.retreatDistance = value);
        setDouble(answers, "tactical_step", value -> snapshot.tacticalMoveStep = value);
        setDouble(answers, "tactical_speed", value -> snapshot.tacticalStepSpeed = value);
        setLong(answers, "reposition_min", value -> snapshot.tacticalRepositionMinMs = value);
        setLong(answers, "reposition_max", value -> snapshot.tacticalRepositionMaxMs = value);
        setBoolean(answers, "moving_fire", value -> snapshot.moveWhileFiring = value);
        setDouble(answers, "move_fire_speed", value -> snapshot.moveFireWalkSpeed = value);
        setBoolean(answers, "retreat_fire", value -> snapshot.retreatFire = value);
        setDouble(answers, "retreat_fire_speed", value -> snapshot.retreatFireWalkSpeed = value);

        setBoolean(answers, "burst_enabled", value -> snapshot.burstFireEnabled = value);
        // When present, this sets count, min and max to one value; burst_min and burst_max run
        // afterward, so their answers replace min and max.
        setInt(answers, "burst_count", value -> {
            snapshot.burstFireCount = value;
            snapshot.burstFireMinShots = value;
            snapshot.burstFireMaxShots = value;
        });
        setInt(answers, "burst_min", value -> snapshot.burstFireMinShots = value);
        setInt(answers, "burst_max", value -> snapshot.burstFireMaxShots = value);
        setLong(answers, "burst_pause", value -> snapshot.burstFirePauseMs = value);

        setDouble(answers, "accuracy", value -> snapshot.accuracy = value);
        setBoolean(answers, "accuracy_ramp", value -> snapshot.accuracyRampEnabled = value);
        setDouble(answers, "accuracy_ramp_max", value -> snapshot.accuracyRampMaxAccuracy = value);
        setLong(answers, "accuracy_ramp_time", value -> snapshot.accuracyRampTimeMs = value);
        setDouble(answers, "accuracy_ramp_range", value -> snapshot.accuracyRampMaxRange = value);
        setDouble(answers, "accuracy_ramp_min_speed", value -> snapshot.accuracyRampMinTargetSpeed = value);
        setBoolean(answers, "suppression", value -> snapshot.suppressionFireEnabled = value);
        setLong(answers, "suppression_duration", value -> snapshot.suppressionFireDurationMs = value);
        setLong(answers, "post_watch", value -> snapshot.postSuppressionWatchMs = value);
        setDouble(answers, "melee_switch_range", value -> snapshot.meleeSwitchRange = value);

        setBoolean(answers, "cover_enabled", value -> snapshot.coverEnabled = value);
        setBoolean(answers, "cover_on_damage", value -> snapshot.coverOnDamage = value);
        setBoolean(answers, "cover_on_repeated", value -> snapshot.coverOnRepeatedDamage = value);
        setBoolean(answers, "cover_on_low_health", value -> snapshot.coverOnLowHealth = value);
        setBoolean(answers, "cover_on_reload", value -> snapshot.coverOnReload = value);
        setBoolean(answers, "cover_on_grenade", value -> snapshot.coverOnGrenade = value);
        setInt(answers, "cover_search_radius", value -> snapshot.coverSearchRadius = value);
        // Derives the related cover timings from one answer: the low-health hold is value plus
        // 800, and the maximum duration is four times the value but at least 2000. Example: "800"
        // gives 800, 1600 and 3200; "2500" gives 2500, 3300 and 10000.
        setLong(answers, "cover_hold", value -> {
            snapshot.coverHoldMs = value;
            snapshot.coverLowHealthHoldMs = Math.max(value, value + 800L);
            snapshot.coverMaxDurationMs = Math.max(2000L, value * 4L);
        });
        // Peeking is enabled only for a count above zero, so "0" sets the count to 0 and turns
        // peeking off.
        setInt(answers, "cover_peek_cycles", value -> {
            snapshot.coverMaxPeekCycles = value;
            snapshot.coverPeekEnabled = value > 0;
        });
        setDouble(answers, "reload_movement", value -> snapshot.reloadWalkSpeedMultiplier = value);
    }

    /**
     * Writes a fixed group of burst, suppression and accuracy-ramp settings; null or unknown
     * profiles change nothing. "sustained" turns burst fire off but still writes burst counts, and
     * turns suppression on with its durations. "controlled" turns the ramp off without touching
     * the ramp parameters, and "balanced" turns suppression off without touching its durations.
     */
    private static void applyFireProfile(TaczNpcFirePolicySnapshot snapshot, String profile) {
        if (profile == null) {
            return;
        }
        switch (profile) {
            case "controlled" -> {
                snapshot.burstFireEnabled = true;
                snapshot.burstFireCount = 2;
                snapshot.burstFireMinShots = 2;
                snapshot.burstFireMaxShots = 3;
                snapshot.burstFirePauseMs = 800L;
                snapshot.suppressionFireEnabled = false;
                snapshot.accuracyRampEnabled = false;
            }
            case "balanced" -> {
                snapshot.burstFireEnabled = true;
                snapshot.burstFireCount = 3;
                snapshot.burstFireMinShots = 3;
                snapshot.burstFireMaxShots = 5;
                snapshot.burstFirePauseMs = 600L;
                snapshot.suppressionFireEnabled = false;
                snapshot.accuracyRampEnabled = true;
                snapshot.accuracyRampMaxAccuracy = 96.0;
                snapshot.accuracyRampTimeMs = 5000L;
                snapshot.accuracyRampMaxRange = 36.0;
            }
            case "sustained" -> {
                snapshot.burstFireEnabled = false;
                snapshot.burstFireCount = 4;
                snapshot.burstFireMinShots = 4;
                snapshot.burstFireMaxShots = 7;
                snapshot.burstFirePauseMs = 350L;
                snapshot.suppressionFireEnabled = true;
                snapshot.suppressionFireDurationMs = 2500L;
                snapshot.postSuppressionWatchMs = 1500L;
                snapshot.accuracyRampEnabled = true;
                snapshot.accuracyRampMaxAccuracy = 98.0;
                snapshot.accuracyRampTimeMs = 3500L;
                snapshot.accuracyRampMaxRange = 32.0;
            }
            default -> {
            }
        }
    }

    /**
     * Accepts both the intermediate cover_profile words and the beginner survival words:
     * "pressure" shares the light preset and "cover" the strong one. "disabled" only clears
     * coverEnabled and leaves every other cover field as it was, while the other presets also set
     * reloadWalkSpeedMultiplier.
     */
    private static void applyCoverProfile(TaczNpcFirePolicySnapshot snapshot, String profile) {
        if (profile == null) {
            return;
        }
        switch (profile) {
            case "disabled" -> snapshot.coverEnabled = false;
            // The light preset skips cover on damage and turns peeking off, but still sets
            // coverMaxPeekCycles to 1.
            case "light", "pressure" -> {
                snapshot.coverEnabled = true;
                snapshot.coverOnDamage = false;
                snapshot.coverOnRepeatedDamage = false;
                snapshot.coverOnReload = true;
                snapshot.coverOnLowHealth = true;
                snapshot.coverOnGrenade = true;
                snapshot.coverPeekEnabled = false;
                snapshot.coverSearchRadius = 8;
                snapshot.coverHoldMs = 900L;
                snapshot.coverLowHealthHoldMs = 2000L;
                snapshot.coverMaxDurationMs = 4500L;
                snapshot.coverMaxPeekCycles = 1;
                snapshot.reloadWalkSpeedMultiplier = 0.85;
            }
            case "balanced" -> {
                snapshot.coverEnabled = true;
                snapshot.coverOnDamage = true;
                snapshot.coverOnRepeatedDamage = true;
                snapshot.coverOnReload = true;
                snapshot.coverOnLowHealth = true;
                snapshot.coverOnGrenade = true;
                snapshot.coverPeekEnabled = true;
                snapshot.coverSearchRadius = 10;
                snapshot.coverHoldMs = 1600L;
                snapshot.coverLowHealthHoldMs = 3000L;
                snapshot.coverMaxDurationMs = 8000L;
                snapshot.coverMaxPeekCycles = 2;
                snapshot.reloadWalkSpeedMultiplier = 0.70;
            }
            case "strong", "cover" -> {
                snapshot.coverEnabled = true;
                snapshot.coverOnDamage = true;
                snapshot.coverOnRepeatedDamage = true;
                snapshot.coverOnReload = true;
                snapshot.coverOnLowHealth = true;
                snapshot.coverOnGrenade = true;
                snapshot.coverPeekEnabled = true;
                snapshot.coverSearchRadius = 12;
                snapshot.coverHoldMs = 2500L;
                snapshot.coverLowHealthHoldMs = 4000L;
                snapshot.coverMaxDurationMs = 10000L;
                snapshot.coverMaxPeekCycles = 3;
                snapshot.reloadWalkSpeedMultiplier = 0.55;
            }
            default -> {
            }
        }
    }

    /**
     * Maps a fallback word to three flags: "hold" turns ammo-aware switching off, and the other
     * three turn it on with melee, unarmed or both as the fallback. Null or unknown words change
     * nothing.
     */
    private static void applyAmmoFallback(TaczNpcFirePolicySnapshot snapshot, String fallback) {
        if (fallback == null) {
            return;
        }
        switch (fallback) {
            case "hold" -> {
                snapshot.ammoAwareSwitching = false;
                snapshot.fallbackToMelee = false;
                snapshot.fallbackToUnarmed = false;
            }
            case "melee" -> {
                snapshot.ammoAwareSwitching = true;
                snapshot.fallbackToMelee = true;
                snapshot.fallbackToUnarmed = false;
            }
            case "unarmed" -> {
                snapshot.ammoAwareSwitching = true;
                snapshot.fallbackToMelee = false;
                snapshot.fallbackToUnarmed = true;
            }
            case "auto" -> {
                snapshot.ammoAwareSwitching = true;
                snapshot.fallbackToMelee = true;
                snapshot.fallbackToUnarmed = true;
            }
            default -> {
            }
        }
    }

    /**
     * Absent ids cause no write. Boolean.parseBoolean returns true only for "true" in any letter
     * case, so any other present string writes false.
     */
    private static void setBoolean(Map<String, String> answers, String id, BooleanSetter setter) {
        String value = answers.get(id);
        if (value != null) {
            setter.set(Boolean.parseBoolean(value));
        }
    }

    /**
     * Integer.parseInt rejects decimals, so "3.25" or "2.5" would be written as 0; ids read here
     * must only offer whole-number options.
     */
    private static void setInt(Map<String, String> answers, String id, IntSetter setter) {
        String value = answers.get(id);
        if (value != null) {
            setter.set(parseInt(value, 0));
        }
    }

    /**
     * Unparseable values are written as 0L, for example a label whose unit was not stripped.
     */
    private static void setLong(Map<String, String> answers, String id, LongSetter setter) {
        String value = answers.get(id);
        if (value != null) {
            setter.set(parseLong(value, 0L));
        }
    }

    /**
     * Unparseable values are written as 0.0 rather than skipped, unlike the close_detection path,
     * which falls back to the current distance.
     */
    private static void setDouble(Map<String, String> answers, String id, DoubleSetter setter) {
        String value = answers.get(id);
        if (value != null) {
            setter.set(parseDouble(value, 0.0));
        }
    }

    /**
     * These parsers catch only NumberFormatException and return the fallback; every caller here
     * checks for null first, so no null string reaches them.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Primitive-typed setter interfaces let each lambda in applyTechnical write a snapshot field
     * directly, and keep the parse type chosen by the helper it is passed to.
     */
    @FunctionalInterface
    private interface BooleanSetter {
        void set(boolean value);
    }

    @FunctionalInterface
    private interface IntSetter {
        void set(int value);
    }

    @FunctionalInterface
    private interface LongSetter {
        void set(long value);
    }

    @FunctionalInterface
    private interface DoubleSetter {
        void set(double value);
    }
}
