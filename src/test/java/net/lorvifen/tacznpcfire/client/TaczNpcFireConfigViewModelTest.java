/*
 * Tests the config view model, which holds a saved policy and an editable draft. Unsaved changes
 * are judged after clamping, an acknowledged save is copied into the existing draft, and a full
 * profile exported as JSON imports into another model, clamped. The common config spec is
 * registered once before any model is built.
 */
package net.lorvifen.tacznpcfire.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.tacznpcfire.TaczNpcFireConfig;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaczNpcFireConfigViewModelTest {
    @BeforeAll
    static void loadConfig() {
        new ModContainer("lorvifen_warfare").registerConfig(ModConfig.Type.COMMON, TaczNpcFireConfig.SPEC);
    }

    /**
     * Starts from the defaults and changes only idleHomeRadius, so models can be told apart by
     * that one field.
     */
    private static TaczNpcFirePolicySnapshot policyWithHomeRadius(double radius) {
        TaczNpcFirePolicySnapshot policy = TaczNpcFirePolicySnapshot.defaults();
        policy.idleHomeRadius = radius;
        return policy;
    }

    @Test
    void onlyEditsThatSurviveClampingCountAsUnsaved() {
        // The second constructor argument is null here. Passing true to hasUnsavedChanges makes
        // the answer true even with no edit.
        TaczNpcFireConfigViewModel model = new TaczNpcFireConfigViewModel(policyWithHomeRadius(64.0), null);
        assertFalse(model.hasUnsavedChanges(false));
        assertTrue(model.hasUnsavedChanges(true));

        // 500 clamps back to the saved 64, so it is not an unsaved change; 10 survives clamping,
        // so it is.
        model.draft().idleHomeRadius = 500.0;
        assertFalse(model.hasUnsavedChanges(false));
        assertEquals(64.0, model.snapshotForSave().idleHomeRadius);

        model.draft().idleHomeRadius = 10.0;
        assertTrue(model.hasUnsavedChanges(false));
    }

    @Test
    void anAcknowledgedSaveIsCopiedIntoTheSameDraftAndBecomesTheSavedState() {
        TaczNpcFireConfigViewModel model = new TaczNpcFireConfigViewModel(policyWithHomeRadius(8.0), policy -> null);
        TaczNpcFirePolicySnapshot draft = model.draft();
        assertNotNull(draft);
        draft.idleHomeRadius = 30.0;
        // The draft held 30 and the save acknowledged 12. The same draft object is overwritten
        // with 12, which becomes the saved state.
        model.acceptSaved(policyWithHomeRadius(12.0));
        assertSame(draft, model.draft());
        assertEquals(12.0, draft.idleHomeRadius);
        assertFalse(model.hasUnsavedChanges(false));
    }

    @Test
    void anExportedProfileImportsIntoAnotherEditorClamped() {
        TaczNpcFireConfigViewModel source = new TaczNpcFireConfigViewModel(policyWithHomeRadius(20.0), null);
        String json = source.exportFullProfile();
        TaczNpcFireConfigViewModel target = new TaczNpcFireConfigViewModel(policyWithHomeRadius(4.0), null);
        assertTrue(target.isFullProfile(json));
        // The imported 20 differs from the target's saved 4, so it counts as unsaved.
        target.importFullProfile(json);
        assertEquals(20.0, target.draft().idleHomeRadius);
        assertTrue(target.hasUnsavedChanges(false));
    }
}
