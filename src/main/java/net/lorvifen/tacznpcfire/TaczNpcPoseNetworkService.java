/*
 * Handles server-side pose editor requests for an NPC chosen by entity id: listing, opening,
 * loading and saving pose profiles. open, load and save all go through editableNpc, which sends
 * the player a message for the first check that fails. Bindings come from the NPC's stored
 * bindings JSON when present, or else are rebuilt from the legacy idle pose mode and custom pose
 * id. Saving with apply writes the bindings and both legacy values back, then notifies the mod.
 * Each handler returns a record for the caller to send on.
 */
package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.util.List;

import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class TaczNpcPoseNetworkService {
    /**
     * Kept squared so it can be compared with the squared distance directly; 144 corresponds to 12
     * blocks.
     */
    private static final double MAX_EDIT_DISTANCE_SQR = 12.0D * 12.0D;

    private TaczNpcPoseNetworkService() {
    }

    /**
     * Unlike the editor handlers, this needs no held pose core and sends no messages. The display
     * root is always returned, while the profile list is empty unless every check passes. Because
     * the check is written as !(d > max), a distance of exactly 12 still passes.
     */
    public static LibraryData listForConfigurator(class_3222 sender, int entityId) {
        class_1309 npc = TaczNpcFireConfigNetworkService.findNpc(sender, entityId);
        boolean granted = sender != null
            && npc != null
            && TaczNpcFireMod.canUseConfigurator(sender)
            && !(sender.method_5858(npc) > MAX_EDIT_DISTANCE_SQR);
        return new LibraryData(TaczNpcPoseStorage.displayRoot(), granted ? TaczNpcPoseStorage.listProfiles() : List.of());
    }

    public static OpenData open(class_3222 sender, int entityId) {
        class_1309 npc = editableNpc(sender, entityId);
        if (npc == null) {
            return null;
        }
        // The legacy values are read first because storedBindings rebuilds bindings from them when
        // no bindings JSON is stored.
        String legacyProfile = TaczNpcFirePolicyStore.readString(npc, "tacznpcfire.idle.customPoseId", "");
        int legacyMode = TaczNpcFirePolicyStore.readInt(npc, "tacznpcfire.idle.weaponPose", 0);
        TaczNpcPoseBindingSet bindings = storedBindings(npc, legacyMode, legacyProfile);
        String selectedProfile = bindings.resolvedCustomProfile("idle_standing");
        // A custom idle_standing profile forces mode 4; otherwise the mode comes from the builtin
        // binding or the legacy value. For example, builtin "high_ready" gives 3, which selects
        // highReadyTemplate.
        int selectedMode = selectedProfile.isBlank() ? idleMode(bindings.resolve("idle_standing"), legacyMode) : 4;
        TaczNpcPoseDefinition definition = selectedProfile.isBlank()
            ? builtInTemplate(selectedMode)
            : TaczNpcPoseStorage.loadOrNull(selectedProfile);
        // When loadOrNull returns null for the selected profile, the built-in template for the
        // mode is used, so the editor always gets a definition to show.
        if (definition == null) {
            definition = builtInTemplate(selectedMode);
        }
        return new OpenData(
            npc.method_5628(),
            selectedProfile,
            currentGunId(npc),
            TaczNpcPoseStorage.displayRoot(),
            TaczNpcPoseStorage.listProfiles(),
            definition.toJson()
        );
    }

    /**
     * A rejected request still returns the cleaned name but with an empty path and JSON. A failed
     * load is logged and returns the path but no JSON, with success false in both cases.
     */
    public static LoadData load(class_3222 sender, int entityId, String profileName) {
        if (editableNpc(sender, entityId) == null) {
            return new LoadData(false, TaczNpcPoseStorage.cleanProfileName(profileName), "", "");
        }
        String cleanName = TaczNpcPoseStorage.cleanProfileName(profileName);
        try {
            TaczNpcPoseDefinition definition = TaczNpcPoseStorage.loadDefinition(cleanName);
            return new LoadData(true, cleanName, TaczNpcPoseStorage.displayProfilePath(cleanName), definition.toJson());
        } catch (IOException | RuntimeException exception) {
            TaczNpcFireMod.warn("pose JSON load failed: " + cleanName + " " + exception.getMessage());
            return new LoadData(false, cleanName, TaczNpcPoseStorage.displayProfilePath(cleanName), "");
        }
    }

    /**
     * The JSON sent back comes from the definition returned by saveDefinition, not from the input
     * text. Applying rewrites the bindings' idle profile and also the legacy pose id and mode 4,
     * so both ways of reading the NPC agree. An exception in the apply steps is caught like the
     * others, after the profile file has already been saved.
     */
    public static SaveData save(class_3222 sender, int entityId, String profileName, String json, boolean applyToNpc) {
        class_1309 npc = editableNpc(sender, entityId);
        String cleanName = TaczNpcPoseStorage.cleanProfileName(profileName);
        if (npc == null) {
            // editableNpc has already messaged the player, so the handler only returns the current
            // profile list here.
            return new SaveData(false, cleanName, "", TaczNpcPoseStorage.listProfiles(), "");
        }
        try {
            TaczNpcPoseDefinition parsed = TaczNpcPoseDefinition.fromJson(json);
            TaczNpcPoseDefinition saved = TaczNpcPoseStorage.saveDefinition(cleanName, parsed);
            if (applyToNpc) {
                int legacyMode = TaczNpcFirePolicyStore.readInt(npc, "tacznpcfire.idle.weaponPose", 0);
                String legacyProfile = TaczNpcFirePolicyStore.readString(npc, "tacznpcfire.idle.customPoseId", "");
                TaczNpcPoseBindingSet bindings = storedBindings(npc, legacyMode, legacyProfile);
                bindings.applyEditorIdleProfile(cleanName);
                TaczNpcFirePolicyStore.writePolicyValue(npc, "tacznpcfire.idle.customPoseId", cleanName);
                TaczNpcFirePolicyStore.writePolicyValue(npc, "tacznpcfire.idle.weaponPose", 4);
                TaczNpcFirePolicyStore.writePolicyValue(npc, "tacznpcfire.pose.bindings", bindings.toJson());
                TaczNpcFireMod.onPoseProfileApplied(npc);
            }
            sender.method_7353(TaczNpcFireText.translatable(applyToNpc ? "message.tacznpcfire.pose_core.applied" : "message.tacznpcfire.pose_core.saved"), false);
            return new SaveData(true, cleanName, TaczNpcPoseStorage.displayProfilePath(cleanName), TaczNpcPoseStorage.listProfiles(), saved.toJson());
        } catch (IOException | RuntimeException exception) {
            TaczNpcFireMod.warn("pose JSON save failed: " + cleanName + " " + exception.getMessage());
            sender.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.pose_core.save_failed"), false);
            return new SaveData(false, cleanName, TaczNpcPoseStorage.displayProfilePath(cleanName), TaczNpcPoseStorage.listProfiles(), "");
        }
    }

    /**
     * Checks run in a fixed order, and only the first failure is reported. Missing permission and
     * a missing pose core share the held_required message, and a null sender returns null without
     * any message.
     */
    private static class_1309 editableNpc(class_3222 sender, int entityId) {
        if (sender == null || !TaczNpcFireMod.canUseConfigurator(sender) || !isHoldingPoseCore(sender)) {
            if (sender != null) {
                sender.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.pose_core.held_required"), false);
            }
            return null;
        }
        class_1309 npc = TaczNpcFireConfigNetworkService.findNpc(sender, entityId);
        if (npc == null) {
            sender.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.pose_core.npc_only"), false);
            return null;
        }
        if (sender.method_5858(npc) > MAX_EDIT_DISTANCE_SQR) {
            sender.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.pose_core.too_far"), false);
            return null;
        }
        if (!TaczNpcFirePolicyStore.isSupportedCustomNpcPlayerModel(npc)) {
            sender.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.pose_core.unsupported_model"), false);
            return null;
        }
        return npc;
    }

    private static boolean isHoldingPoseCore(class_3222 player) {
        // Either the main hand or the off hand counts.
        return player != null && (isPoseCore(player.method_6047()) || isPoseCore(player.method_6079()));
    }

    private static boolean isPoseCore(class_1799 stack) {
        return stack != null && stack.method_7909() == TaczNpcFireItems.POSE_CORE.get();
    }

    /**
     * Tries the held stack first, then the stored ranged weapon when the held item isn't a
     * supported gun. It returns "*" when neither is supported or when cleaning the weapon id
     * throws.
     */
    private static String currentGunId(class_1309 npc) {
        class_1799 stack = npc == null ? class_1799.field_8037 : npc.method_6047();
        ManagedGunInfo gun = ManagedWeaponClassifier.inspect(stack);
        if (!gun.supported() && npc != null) {
            stack = TaczNpcFirePolicyStore.loadRangedWeapon(npc);
            gun = ManagedWeaponClassifier.inspect(stack);
        }
        if (!gun.supported()) {
            return "*";
        }
        try {
            return TaczNpcPoseDefinition.cleanWeaponKey(gun.weaponId());
        } catch (RuntimeException ignored) {
            return "*";
        }
    }

    /**
     * Only a normalized value of 3 selects the high-ready template; every other value gets
     * low-ready.
     */
    private static TaczNpcPoseDefinition builtInTemplate(int idlePose) {
        return TaczNpcFireMod.normalizeIdleWeaponPose(idlePose) == 3
            ? TaczNpcPoseDefinition.highReadyTemplate()
            : TaczNpcPoseDefinition.lowReadyTemplate();
    }

    /**
     * Whenever the bindings key exists, the stored JSON wins over the legacy values, even if they
     * disagree.
     */
    private static TaczNpcPoseBindingSet storedBindings(class_1309 npc, int legacyMode, String legacyProfile) {
        if (TaczNpcFirePolicyStore.hasPolicyValue(npc, "tacznpcfire.pose.bindings")) {
            return TaczNpcPoseBindingSet.fromJson(TaczNpcFirePolicyStore.readString(npc, "tacznpcfire.pose.bindings", ""));
        }
        return TaczNpcPoseBindingSet.fromLegacy(legacyMode, legacyProfile);
    }

    /**
     * A null or non-builtin binding uses the normalized legacy fallback. A builtin name outside
     * the three listed, for example "relaxed", maps to 0.
     */
    private static int idleMode(TaczNpcPoseBindingSet.Binding binding, int fallback) {
        if (binding == null || !"builtin".equals(binding.mode)) {
            return TaczNpcFireMod.normalizeIdleWeaponPose(fallback);
        }
        return switch (binding.builtin) {
            case "tacz" -> 2;
            case "aim_ready" -> 1;
            case "high_ready" -> 3;
            default -> 0;
        };
    }

    /**
     * Initial editor state: the profile selected for idle_standing (or "" for a built-in pose),
     * the gun key for the NPC's weapon, the profile list and the definition JSON.
     */
    public record OpenData(
        int entityId,
        String selectedProfile,
        String currentGunId,
        String displayRoot,
        List<String> profiles,
        String json
    ) {
    }

    public record LoadData(boolean success, String profileName, String displayPath, String json) {
    }

    public record SaveData(boolean success, String profileName, String displayPath, List<String> profiles, String json) {
    }

    public record LibraryData(String displayRoot, List<String> profiles) {
    }
}
