package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.lorvifen.warfare.api.combat.FactionOption;
import net.lorvifen.warfare.api.combat.TargetEntityOption;

/**
 * Optional editor metadata for the vehicle weapon UI.
 *
 * @param factionOptions Faction choices offered in the editor.
 * @param weaponOptions  Weapon choices offered in the editor.
 * @param conditionEntityOptions Entity type ids suggested for targeting conditions; derived from the target options when empty.
 * @param conditionTagOptions Tag ids suggested for targeting conditions.
 * @param targetEntityOptions Target entity choices; derived from the condition entity ids when empty.
 * @param groundMovementSupported Whether ground movement is supported.
 * @param vehicleTickVerified Whether the vehicle tick has been verified.
 * @param groundEngineVerified Whether the ground engine has been verified.
 */
public record SuperbVehicleAiEditorContext(
    List<FactionOption> factionOptions,
    List<SuperbVehicleWeaponOption> weaponOptions,
    List<String> conditionEntityOptions,
    List<String> conditionTagOptions,
    List<TargetEntityOption> targetEntityOptions,
    boolean groundMovementSupported,
    boolean vehicleTickVerified,
    boolean groundEngineVerified
) {
    /**
     * Every list comes out non-null and unmodifiable, so callers may read these fields without
     * null checks.
     */
    public SuperbVehicleAiEditorContext {
        List<FactionOption> sourceFactions = factionOptions == null ? List.of() : List.copyOf(factionOptions);
        List<SuperbVehicleWeaponOption> sourceWeapons = weaponOptions == null ? List.of() : List.copyOf(weaponOptions);
        List<String> sourceEntities = cleanOptions(conditionEntityOptions, 1024);
        List<String> sourceTags = cleanOptions(conditionTagOptions, 256);
        List<TargetEntityOption> sourceTargets = cleanTargetOptions(targetEntityOptions);
        // When no target options survive cleaning, each condition entity id becomes a MISC target,
        // so the target list is never empty while entity ids exist.
        if (sourceTargets.isEmpty() && !sourceEntities.isEmpty()) {
            sourceTargets = sourceEntities.stream()
                .map(id -> new TargetEntityOption(id, TargetEntityOption.Type.MISC))
                .toList();
        }
        // Runs after the step above, so at most one side is filled from the other; when both lists
        // were given, neither is touched.
        if (sourceEntities.isEmpty() && !sourceTargets.isEmpty()) {
            sourceEntities = sourceTargets.stream().map(TargetEntityOption::id).toList();
        }
        factionOptions = sourceFactions;
        weaponOptions = sourceWeapons;
        conditionEntityOptions = sourceEntities;
        conditionTagOptions = sourceTags;
        targetEntityOptions = sourceTargets;
    }

    public SuperbVehicleAiEditorContext(
        List<FactionOption> factionOptions,
        List<SuperbVehicleWeaponOption> weaponOptions,
        boolean groundMovementSupported,
        boolean vehicleTickVerified,
        boolean groundEngineVerified
    ) {
        this(factionOptions, weaponOptions, List.of(), List.of(), List.of(), groundMovementSupported, vehicleTickVerified, groundEngineVerified);
    }

    public SuperbVehicleAiEditorContext(
        List<FactionOption> factionOptions,
        List<SuperbVehicleWeaponOption> weaponOptions,
        List<String> conditionEntityOptions,
        List<String> conditionTagOptions,
        boolean groundMovementSupported,
        boolean vehicleTickVerified,
        boolean groundEngineVerified
    ) {
        this(factionOptions, weaponOptions, conditionEntityOptions, conditionTagOptions, List.of(), groundMovementSupported, vehicleTickVerified, groundEngineVerified);
    }

    public static SuperbVehicleAiEditorContext unavailable() {
        return new SuperbVehicleAiEditorContext(List.of(), List.of(), List.of(), List.of(), List.of(), false, false, false);
    }

    /**
     * Cleans option ids and returns at most limit of them, e.g. limit 256 for tags.
     */
    private static List<String> cleanOptions(List<String> source, int limit) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        // A LinkedHashSet drops duplicate ids but keeps first-seen order.
        LinkedHashSet<String> clean = new LinkedHashSet<>();
        for (String raw : source) {
            // Null entries become blank and are skipped; surrounding whitespace is trimmed before
            // the duplicate check.
            String id = raw == null ? "" : raw.trim();
            if (!id.isBlank()) {
                // Ids are capped at 128 characters.
                clean.add(id.length() <= 128 ? id : id.substring(0, 128));
            }
            // The limit counts kept unique ids, not input entries, so blank or repeated entries do
            // not use it up.
            if (clean.size() >= limit) {
                break;
            }
        }
        return List.copyOf(clean);
    }

    private static List<TargetEntityOption> cleanTargetOptions(List<TargetEntityOption> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<TargetEntityOption> clean = new ArrayList<>();
        for (TargetEntityOption option : source) {
            // Targets are deduplicated by id only; a later option with the same id but another
            // type is dropped, and the first one wins.
            if (option != null && !option.id().isBlank() && seen.add(option.id())) {
                clean.add(option);
            }
            // Target options are capped at 1024, the same as condition entity ids.
            if (clean.size() >= 1024) {
                break;
            }
        }
        return List.copyOf(clean);
    }
}
