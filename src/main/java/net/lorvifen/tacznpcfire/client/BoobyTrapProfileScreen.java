/*
 * Lists saved booby-trap profiles in a searchable, scrollable flyout drawn over the editor screen,
 * and loads the chosen one into that editor. Opening the screen asks the network for the profile
 * list, receiveProfiles stores the reply, and load requests the selected name, whose answer
 * arrives through receiveProfile. On success the JSON goes to the editor and the screen returns to
 * it. The busy flag blocks a second load until a reply arrives. Rendering and every mouse handler
 * work in unscaled layout points, dividing screen coordinates by the frame scale, so hit tests
 * line up with what the scaled pose stack draws.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.tacznpcfire.BoobyTrapProfileStorage;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

final class BoobyTrapProfileScreen extends class_437 {
    private final BoobyTrapEditorScreen editor;
    /**
     * Empty until the server answers the request sent from init, and load does nothing while the
     * current name is missing from it.
     */
    private List<String> profiles = List.of();
    /**
     * Shown in the header until a non-blank root arrives with the profile list, and any non-blank
     * status hides it while the status is set.
     */
    private String displayRoot = "config/lorvifen_warfare/booby_traps/profiles";
    private String currentProfile;
    /**
     * Kept across re-inits, so rebuilding the search box restores the typed text.
     */
    private String query = "";
    private String status = "";
    private class_342 searchBox;
    /**
     * Scroll offset into the filtered list, clamped against the filtered count on every render and
     * after every new list.
     */
    private int scroll;
    /**
     * Distance from the thumb's top to the grabbed point, kept for the whole drag so the thumb
     * stays under the cursor.
     */
    private int dragOffset;
    private boolean busy;
    private boolean dragging;

    BoobyTrapProfileScreen(BoobyTrapEditorScreen editor, String currentProfile) {
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.booby_trap.profile.load_title")));
        this.editor = editor;
        this.currentProfile = BoobyTrapProfileStorage.cleanProfileName(currentProfile);
    }

    @Override
    protected void method_25426() {
        TaczNpcFireLoadFlyout.Layout loadLayout = this.layout();
        // Must be assigned before the invokeBox calls below, because invokeBox always acts on this
        // field.
        this.searchBox = new DwEditorTextField(this.field_22793, loadLayout.searchX(),
                loadLayout.searchY(), loadLayout.searchWidth(), loadLayout.searchHeight(),
                TaczNpcFireText.literal(tr("screen.tacznpcfire.booby_trap.search")));
        this.invokeBox("setMaxLength", "m_94199_", new Class<?>[] {Integer.TYPE}, 96);
        this.invokeBox("setValue", "m_94144_", new Class<?>[] {String.class}, this.query);
        // Typing resets scroll to 0 because the filtered list can shrink below the old offset.
        this.invokeBox("setResponder", "m_94151_", new Class<?>[] {Consumer.class},
                (Consumer<String>) value -> {
            this.query = value;
            this.scroll = 0;
        });
        this.method_37063(this.searchBox);
        TaczNpcFireNetwork.requestBoobyTrapProfiles();
    }

    private List<String> filtered() {
        return TaczNpcFireLoadFlyout.filter(this.profiles, this.query);
    }

    private TaczNpcFireEditorFrameLayout.Frame frame() {
        return TaczNpcFireEditorFrameLayout.resolve(this.field_22789, this.field_22790);
    }

    private TaczNpcFireLoadFlyout.Layout layout() {
        return TaczNpcFireLoadFlyout.layout(this.frame().editorWidth(), this.frame().editorHeight());
    }

    private double point(double value) {
        return value / this.frame().scale();
    }

    void receiveProfiles(List<String> values, String root) {
        // A null list becomes empty, and the copy keeps later changes to the caller's list out of
        // this screen.
        this.profiles = values == null ? List.of() : List.copyOf(values);
        if (root != null && !root.isBlank()) {
            this.displayRoot = root;
        }
        // The filtered count may have dropped, so the old offset is clamped again here and not
        // only at the next render.
        this.scroll = TaczNpcFireLoadFlyout.clampScroll(this.scroll, this.filtered().size(), this.layout());
    }

    void receiveProfile(String profile, boolean success, String path, String json) {
        // Cleared on every reply, failed or not, so the user can try another load.
        this.busy = false;
        if (!success) {
            this.status = tr("screen.tacznpcfire.booby_trap.profile.load_failed", path);
            return;
        }
        // applyProfileJson decides whether the JSON is usable, and a false result keeps this
        // screen open with an error.
        if (this.editor.applyProfileJson(profile, json)) {
            this.closeToEditor();
        } else {
            this.status = tr("screen.tacznpcfire.booby_trap.profile.invalid");
        }
    }

    private void load() {
        // Ignores a load while a request is pending or when the selection is not among the
        // received names, for example before the list arrives.
        if (this.busy || !this.profiles.contains(this.currentProfile)) {
            return;
        }
        this.busy = true;
        this.status = tr("screen.tacznpcfire.booby_trap.profile.loading");
        TaczNpcFireNetwork.requestBoobyTrapProfile(this.currentProfile);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float tick) {
        // The editor is drawn first as the backdrop, with the mouse placed far off-screen so none
        // of its controls show a hover for the real cursor.
        this.editor.method_25394(graphics, -10000, -10000, tick);
        double scale = this.frame().scale();
        graphics.method_51448().method_22903();
        // Scales x and y only, so everything up to the pop at the end is laid out in unscaled
        // points.
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        TaczNpcFireLoadFlyout.Layout loadLayout = this.layout();
        List<String> values = this.filtered();
        this.scroll = TaczNpcFireLoadFlyout.clampScroll(this.scroll, values.size(), loadLayout);
        // A non-blank status takes the header line in place of the root folder.
        String rootDisplay = this.status.isBlank() ? this.displayRoot : this.status;
        TaczNpcFireLoadFlyout.render(graphics, this.field_22793, loadLayout, this.method_25440().getString(),
                rootDisplay, tr("screen.tacznpcfire.booby_trap.search"), this.searchBox, values,
                this.currentProfile, this.scroll, tr("screen.tacznpcfire.booby_trap.profile.empty"),
                tr("screen.tacznpcfire.booby_trap.close"), tr("screen.tacznpcfire.booby_trap.profile.load"),
                !this.busy && this.profiles.contains(this.currentProfile), (int) this.point(mouseX),
                (int) this.point(mouseY), tick);
        graphics.method_51448().method_22909();
    }

    @Override
    public boolean method_25402(double rawX, double rawY, int button) {
        double x = this.point(rawX);
        double y = this.point(rawY);
        TaczNpcFireLoadFlyout.Layout loadLayout = this.layout();
        List<String> values = this.filtered();
        // Any button other than the left one is consumed with no action and never reaches the
        // widgets.
        if (button != 0) {
            return true;
        }
        if (loadLayout.cancelContains(x, y)) {
            this.closeToEditor();
            return true;
        }
        if (loadLayout.actionContains(x, y)) {
            this.load();
            return true;
        }
        TaczNpcFireLoadFlyout.Scrollbar bar = TaczNpcFireLoadFlyout.scrollbar(loadLayout, values.size(), this.scroll);
        if (bar.visible() && loadLayout.scrollbarHitContains(x, y)) {
            this.dragging = true;
            // Grabbing the thumb keeps the grab point: with thumbY 50 and thumbHeight 20, a click
            // at y 57 gives offset 7. A click elsewhere on the track uses half the height, 10, so
            // a click at y 100 moves the thumb top to 90 and centres it on the cursor.
            this.dragOffset = y >= bar.thumbY() && y < bar.thumbY() + bar.thumbHeight()
                    ? (int) y - bar.thumbY()
                    : bar.thumbHeight() / 2;
            this.scroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(
                    loadLayout, values.size(), y - this.dragOffset, bar.thumbHeight());
            return true;
        }
        // A row hit only selects the profile, and loading still needs the action button or Enter.
        int index = TaczNpcFireLoadFlyout.profileIndexAt(
                loadLayout, x, y, this.scroll, values.size());
        if (index >= 0) {
            this.currentProfile = values.get(index);
            return true;
        }
        // Clicks outside the search box are consumed here, so only the search box gets generic
        // widget handling, with the coordinates already scaled.
        if (!loadLayout.searchContains(x, y)) {
            return true;
        }
        TaczNpcFireScreenInput.mouseClicked(this, this.method_25396(), x, y, button);
        return true;
    }

    @Override
    public boolean method_25403(double x, double y, int button, double dx, double dy) {
        // While a scrollbar drag is active, the offset follows the cursor minus the saved grab
        // offset and other widgets do not see the drag.
        if (this.dragging) {
            TaczNpcFireLoadFlyout.Layout loadLayout = this.layout();
            List<String> values = this.filtered();
            TaczNpcFireLoadFlyout.Scrollbar bar = TaczNpcFireLoadFlyout.scrollbar(loadLayout, values.size(), this.scroll);
            this.scroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(loadLayout, values.size(),
                    this.point(y) - this.dragOffset, bar.thumbHeight());
            return true;
        }
        return TaczNpcFireScreenInput.mouseDragged(
                this, this.point(x), this.point(y), button, this.point(dx), this.point(dy));
    }

    @Override
    public boolean method_25406(double x, double y, int button) {
        // Any release ends a scrollbar drag, whichever button is released.
        this.dragging = false;
        return TaczNpcFireScreenInput.mouseReleased(this, this.method_25396(), this.point(x), this.point(y), button);
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // The wheel scrolls only over the list area, yet the event is always consumed.
        if (this.layout().listContains(this.point(x), this.point(y))) {
            this.scroll = TaczNpcFireLoadFlyout.scroll(
                    this.scroll, this.filtered().size(), this.layout(), vertical);
        }
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // The shared save shortcut is tried before this screen's own keys.
        if (DwEditorSaveShortcut.handle(this, key, scan, mods)) {
            return true;
        }
        // These are the GLFW codes for Escape, then Enter and keypad Enter.
        if (key == 256) {
            this.closeToEditor();
            return true;
        }
        if (key == 257 || key == 335) {
            this.load();
            return true;
        }
        return TaczNpcFireScreenInput.keyPressed(this, key, scan, mods);
    }

    @Override
    public boolean method_25400(char typed, int mods) {
        return TaczNpcFireScreenInput.charTyped(this, typed, mods);
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    @Override
    public void method_25419() {
        this.closeToEditor();
    }

    private void closeToEditor() {
        class_310.method_1551().method_1507(this.editor);
    }

    /**
     * Looks up the runtime name first and falls back to the mapped name. The parameters run mapped
     * then runtime, the reverse of the password screen's helper. Any reflection failure becomes an
     * IllegalStateException, so a failure during init stops init.
     */
    private Object invokeBox(String mapped, String runtime, Class<?>[] types, Object... args) {
        try {
            java.lang.reflect.Method method;
            try {
                method = WarfareReflection.getMethod(class_342.class, runtime, types);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_342.class, mapped, types);
            }
            return method.invoke(this.searchBox, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String tr(String key, Object... args) {
        // Looks up the key through the game's translation table, formatting it with args.
        return class_1074.method_4662(key, args);
    }
}
