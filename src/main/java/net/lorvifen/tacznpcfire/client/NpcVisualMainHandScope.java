/*
 * Swaps an NPC's main-hand stack for one render and puts the original back afterwards. When the
 * vehicle crew action hides the main hand, begin empties it. Otherwise, for a managed NPC holding
 * a gun, begin puts in the stack that TaczNpcClientAnimation supplies for display, provided that
 * stack is not a gun. The original stack goes into snapshot, and restore writes it back only when
 * begin changed the hand. Each begin must therefore be followed by restore on the same entity.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewAction;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class NpcVisualMainHandScope {
    private class_1799 snapshot = class_1799.field_8037;
    /**
     * True only while the entity's main hand holds a substitute set by begin.
     */
    private boolean applied;

    public void begin(class_1309 entity) {
        applied = false;
        snapshot = class_1799.field_8037;
        if (!isCustomNpc(entity)) {
            return;
        }

        class_1799 current = entity.method_6047();
        SuperbVehicleCrewAction crew = SuperbWarfareCompatBootstrap.vehicleCrewAction(entity);
        if (crew.hideMainHand() && !current.method_7960()) {
            // The snapshot is copied before the hand is emptied, so it does not share the stack
            // that was on the entity.
            snapshot = current.method_7972();
            applied = true;
            // The crew action hides the main hand, so render with an empty main-hand stack.
            entity.method_6122(class_1268.field_5808, class_1799.field_8037);
            return;
        }

        if (!TaczNpcClientAnimation.isManaged(entity)) {
            return;
        }

        class_1799 visual = TaczNpcClientAnimation.visualMainHandStack(entity, current);
        // Swaps only when the animation offers a different non-gun stack while the NPC holds a
        // gun; a different stack is judged by identity, not equality.
        if (visual == current || visual == null || !ManagedWeaponClassifier.isAnyGun(current) || ManagedWeaponClassifier.isAnyGun(visual)) {
            return;
        }

        snapshot = current.method_46651(1);
        applied = true;
        entity.method_6122(class_1268.field_5808, visual.method_46651(1));
    }

    public void restore(class_1309 entity) {
        if (!applied || entity == null) {
            return;
        }
        // An empty snapshot restores the shared empty stack; otherwise a fresh copy is written so
        // the stored snapshot itself is never handed to the entity.
        entity.method_6122(class_1268.field_5808, snapshot.method_7960() ? class_1799.field_8037 : snapshot.method_7972());
        applied = false;
        snapshot = class_1799.field_8037;
    }

    private static boolean isCustomNpc(class_1309 entity) {
        return DwNpcActorApi.isNpc(entity);
    }
}
