/*
 * Remembers the last saved vehicle AI policy so the editor can tell whether a buffer differs from
 * it. A null saved policy or null buffer stands for the defaults snapshot, and the comparison uses
 * the snapshot's equals.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiPolicySnapshot;

final class SuperbVehicleAiConfigViewModel {
    private SuperbVehicleAiPolicySnapshot savedPolicy;

    SuperbVehicleAiConfigViewModel(SuperbVehicleAiPolicySnapshot savedPolicy) {
        this.savedPolicy = savedPolicy == null ? SuperbVehicleAiPolicySnapshot.defaults() : savedPolicy;
    }

    boolean hasUnsavedChanges(SuperbVehicleAiPolicySnapshot buffer) {
        SuperbVehicleAiPolicySnapshot clean = buffer == null ? SuperbVehicleAiPolicySnapshot.defaults() : buffer;
        return !savedPolicy.equals(clean);
    }

    void acceptSaved(SuperbVehicleAiPolicySnapshot policy) {
        savedPolicy = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
    }
}
