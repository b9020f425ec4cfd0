/*
 * Shows a hub of buttons that open the editors, laid out on a 960x540 canvas scaled to fit the
 * window. Each button either sends a network request for an editor or opens a screen directly.
 * Buttons that need an entity are disabled when `entityId` is negative. Drawing scales the pose
 * stack, and mouse clicks and releases divide coordinates by the same `scale()`, so hit tests line
 * up with what is drawn. Closing, Escape and the return button all switch back to `parent`.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.client.DwClientText;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class DwEditorHubScreen extends class_437 {
    /**
     * This is the screen restored by `close()`; the hub keeps no other navigation history.
     */
    private final class_437 parent;
    /**
     * A negative value means no entity is targeted. It disables the NPC config, pose editor and
     * mercenary test buttons.
     */
    private final int entityId;
    /**
     * This may be null, in which case the fourth-row button is left out.
     */
    private final Runnable easyBuilder;

    DwEditorHubScreen(class_437 parent, int entityId, Runnable easyBuilder) {
        super(TaczNpcFireText.translatable("screen.tacznpcfire.editor.editors"));
        this.parent = parent;
        this.entityId = entityId;
        this.easyBuilder = easyBuilder;
    }

    @Override
    protected void method_25426() {
        // Example at full canvas width 960: buttonW=(960-60-12)/2=444, columns sit at x 30 and
        // 486, and rows are spaced 46 px apart at y 86, 132, 178 and 224.
        int w = canvasWidth();
        int x = 30;
        int y = 86;
        int rowH = 32;
        int gap = 12;
        int buttonW = (w - 60 - gap) / 2;
        add(x, y, buttonW, "screen.tacznpcfire.title_short", entityId >= 0, () -> {
            // If the hub was opened from the config screen, this returns to that screen instead of
            // requesting a new one. The pose button below follows the same rule.
            if (parent instanceof TaczNpcFireConfigScreen) {
                close();
            } else {
                TaczNpcFireNetwork.requestConfig(entityId);
            }
        });
        add(x + buttonW + gap, y, buttonW, "screen.tacznpcfire.pose_editor.title", entityId >= 0, () -> {
            if (parent instanceof TaczNpcPoseEditorScreen) {
                close();
            } else {
                TaczNpcFireNetwork.requestPoseEditor(entityId);
            }
        });
        add(x, y + rowH + 14, buttonW, "screen.tacznpcfire.mod_config.title", true,
                () -> class_310.method_1551().method_1507(new TaczNpcFireModConfigScreen(parent)));
        add(x + buttonW + gap, y + rowH + 14, buttonW, "screen.tacznpcfire.entity_clone.title", true,
                TaczNpcFireNetwork::requestEntityCloneLibrary);
        add(x, y + (rowH + 14) * 2, buttonW, "screen.tacznpcfire.booby_trap.manager.title", true,
                () -> TaczNpcFireNetwork.requestBoobyTrapManager(0, ""));
        add(x + buttonW + gap, y + (rowH + 14) * 2, buttonW, "screen.tacznpcfire.mercenary_test.title", entityId >= 0,
                () -> TaczNpcFireNetwork.requestMercenaryTestConfig(entityId));
        if (easyBuilder != null) {
            add(x, y + (rowH + 14) * 3, buttonW, "screen.tacznpcfire.easy_builder.title", true, easyBuilder);
        }
        // The return button is anchored 44 px above the canvas bottom, so it follows the canvas
        // height rather than the button rows.
        add(x, canvasHeight() - 44, 110, "screen.tacznpcfire.editor.return", true, this::close);
    }

    private void add(int x, int y, int width, String key, boolean enabled, Runnable action) {
        // The selection supplier always answers false, so no hub button is drawn as selected.
        // Pressing a button simply runs its action.
        class_4185 button = TaczNpcFireUiTheme.selectedCategoryButton(x, y, width, 32, DwClientText.translate(key), () -> false,
                ignored -> action.run());
        // Disabled buttons are still added, so the grid layout does not shift when there is no
        // entity.
        button.field_22763 = enabled;
        method_37063(button);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // The background covers the real window size before scaling is applied.
        g.method_25294(0, 0, field_22789, field_22790, -266855132);
        double scale = scale();
        g.method_51448().method_22903();
        try {
            g.method_51448().method_22905((float) scale, (float) scale, 1F);
            TaczNpcFireUiTheme.drawPanel(g, 12, 12, canvasWidth() - 24, canvasHeight() - 24);
            g.method_51433(field_22793, DwClientText.translate("screen.tacznpcfire.editor.editors"), 30, 32, -5767312, false);
            g.method_51433(field_22793, DwClientText.translate("screen.tacznpcfire.editor.context"), 30, 56, -3547393, false);
            // Mouse coordinates are divided by the scale to match the widgets' canvas positions.
            TaczNpcFireScreenRender.renderWidgets(this, g, (int) (mouseX / scale), (int) (mouseY / scale), partialTick);
        } finally {
            g.method_51448().method_22909();
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
        return TaczNpcFireScreenInput.mouseClicked(this, method_25396(),
                mouseX / scale(), mouseY / scale(), mouseButton);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int mouseButton) {
        return TaczNpcFireScreenInput.mouseReleased(this, method_25396(),
                mouseX / scale(), mouseY / scale(), mouseButton);
    }

    private double scale() {
        // The scale compares the window with the 960x540 reference. `canvasWidth` and
        // `canvasHeight` turn the window size back into canvas units at that scale.
        return TaczNpcFireGuiScale.renderScale(field_22789, field_22790, 960, 540);
    }

    private int canvasWidth() {
        return TaczNpcFireGuiScale.editorWidth(field_22789, scale(), 960);
    }

    private int canvasHeight() {
        return TaczNpcFireGuiScale.editorHeight(field_22790, scale(), 540);
    }

    private void close() {
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25419() {
        close();
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while the hub is open.
        return false;
    }
}
