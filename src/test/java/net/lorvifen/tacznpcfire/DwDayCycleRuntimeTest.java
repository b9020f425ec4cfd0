/*
 * Checks that a day-cycle plan naming a built-in action saves onto an NPC, while an unknown action
 * is refused.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.tacznpcfire.schedule.DwDayCyclePlan;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

import noppes.npcs.CustomNpcs;

import org.junit.jupiter.api.Test;

class DwDayCycleRuntimeTest {
    /**
     * An enabled plan with a single entry for the given action, as JSON.
     */
    private static String plan(String action) {
        DwDayCyclePlan plan = new DwDayCyclePlan();
        plan.enabled = true;
        DwDayCyclePlan.Entry entry = new DwDayCyclePlan.Entry();
        entry.action = action;
        plan.entries.add(entry);
        return plan.json();
    }

    @Test
    void builtInActionIsRecognisedAndAnUnknownOneRefused() {
        class_3218 level = ModStart.server().method_30002();
        class_1309 npc = CustomNpcs.CUSTOM_NPC.method_5883(level);

        // prepareSave returns a task that is run at once here; afterwards the NPC's document names
        // the action.
        DwDayCycleRuntime.prepareSave(npc, plan("lorvifen_warfare:patrol")).run();
        assertTrue(DwDayCycleRuntime.document(npc).contains("\"lorvifen_warfare:patrol\""));

        // The refusal comes from prepareSave itself, before any returned task could run, with the
        // message code schedule_action_unavailable.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> DwDayCycleRuntime.prepareSave(npc, plan("lorvifen_warfare:dance")));
        assertEquals("schedule_action_unavailable", refused.getMessage());
    }
}
