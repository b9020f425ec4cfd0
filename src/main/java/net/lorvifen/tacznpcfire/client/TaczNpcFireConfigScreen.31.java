/*
 * Draws and handles a client config screen that edits a draft policy for one NPC, found by its
 * entity id. The screen shows the NPC's ranged and melee slots, a rotatable preview, gun specs,
 * hover tooltips and a step-by-step tour. Rendering records hit boxes (rotate buttons, hover
 * frames), and the mouse handlers then test clicks against what the latest render recorded.
 * Preview rotation starts on a click, and each frame advances it by the time that has passed.
 * Reflection helpers read and write members of other mods' objects, returning null or false
 * instead of throwing when a lookup fails.
 */
package net.lorvifen.tacznpcfire.client;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.ServerAiFeatureFields;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * The x value is the sign applied to the yaw offset and the y value is the sign applied to the
     * pitch offset. RESET carries zeros because it is handled apart and never scaled.
     */
    private enum RotateDirection {
        LEFT(1.0F, 0.0F),
        RIGHT(-1.0F, 0.0F),
        UP(0.0F, -1.0F),
        DOWN(0.0F, 1.0F),
        RESET(0.0F, 0.0F);

        final float x;
        final float y;

        RotateDirection(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private static final class HoverRegion {
        final int x;
        final int y;
        final int width;
        final int height;
        final String tooltipKey;
        final String serverAiControlKey;

        HoverRegion(int x, int y, int width, int height, String tooltipKey, String serverAiControlKey) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.tooltipKey = tooltipKey;
            this.serverAiControlKey = serverAiControlKey;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }

        /**
         * A region counts as locked only when it names a control key, the server state is known,
         * and the policy marks that key as not editable. While the state is unknown, every region
         * stays unlocked.
         */
        boolean isConfigLocked() {
            return this.serverAiControlKey != null
                    && ServerAiClientState.known
                    && !ServerAiFeatureFields.editable(ServerAiClientState.policy, this.serverAiControlKey);
        }
    }

    private static final class RotateRegion {
        final int x;
        final int y;
        final int width;
        final int height;
        final RotateDirection direction;

        RotateRegion(int x, int y, int width, int height, RotateDirection direction) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.direction = direction;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(this.x, this.y, this.width, this.height, mouseX, mouseY);
        }
    }

    private static final class GunSpecSource {
        final class_1799 stack;
        final boolean selected;

        GunSpecSource(class_1799 stack, boolean selected) {
            this.stack = stack;
            this.selected = selected;
        }
    }

    /**
     * The name is taken once from the stack when the slot is built, so a later change to the stack
     * does not update it. The stack must not be null.
     */
    private static final class GunSlot {
        final int slot;
        final class_1799 stack;
        final int x;
        final int y;
        final String name;

        GunSlot(int slot, class_1799 stack, int x, int y) {
            this.slot = slot;
            this.stack = stack;
            this.x = x;
            this.y = y;
            this.name = stack.method_7954().getString();
        }
    }

    private final int entityId;
    private final TaczNpcFirePolicySnapshot draft;
    private final List<GunSlot> gunSlots = new ArrayList<>();
    private final List<GunSlot> meleeSlots = new ArrayList<>();
    private final List<RotateRegion> rotateRegions = new ArrayList<>();
    private final List<TourStep> tourSteps = new ArrayList<>();

    /**
     * The value -1 means no slot is chosen. The value -2 is a special marker that gunSpecSource
     * turns into the field_8037 stack.
     */
    private int selectedGunSlot = -1;
    private class_1799 selectedGunStack = class_1799.field_8037;
    private boolean previewFollowsMouse = true;
    private float previewYawOffset;
    private float previewPitchOffset;
    /**
     * Null means no button is held. lastRotateMs is 0 when there is no earlier rotation tick to
     * measure from.
     */
    private RotateDirection heldRotation;
    private long lastRotateMs;
    /**
     * The value -1 means the tour is off. tourNext and tourSkip hold the hit boxes of the tour's
     * two buttons, 18 pixels tall, which handleTourClick uses.
     */
    private int activeTourIndex = -1;
    private int tourNextX;
    private int tourNextY;
    private int tourNextWidth;
    private int tourSkipX;
    private int tourSkipY;
    private int tourSkipWidth;
    private Category activeCategory = Category.OVERVIEW;
    private boolean hoverTooltipsEnabled = true;
    /**
     * When this is set, a hovered slot's stack is saved in queuedTooltipStack rather than drawn
     * right away.
     */
    private boolean queueScaledItemTooltip;
    private class_1799 queuedTooltipStack = class_1799.field_8037;

    /**
     * Lays out five 18-pixel buttons in a cross on a 22-pixel grid, leaving a 4-pixel gap between
     * them. The whole group covers 62 by 58 pixels, with reset in the centre.
     */
    private void renderRotationControls(class_332 graphics, int x, int y) {
        this.renderRotateButton(graphics, x + 22, y, "^", RotateDirection.UP, "tooltip.tacznpcfire.preview_rotate_up");
        this.renderRotateButton(graphics, x, y + 20, "<", RotateDirection.LEFT, "tooltip.tacznpcfire.preview_rotate_left");
        this.renderRotateButton(graphics, x + 22, y + 20, "0", RotateDirection.RESET, "tooltip.tacznpcfire.preview_rotate_reset");
        this.renderRotateButton(graphics, x + 44, y + 20, ">", RotateDirection.RIGHT, "tooltip.tacznpcfire.preview_rotate_right");
        this.renderRotateButton(graphics, x + 22, y + 40, "v", RotateDirection.DOWN, "tooltip.tacznpcfire.preview_rotate_down");
    }

    /**
     * Each call records a rotate region and a hover frame for this frame's layout. A button is
     * drawn as pressed while its direction is the one held.
     */
    private void renderRotateButton(class_332 graphics, int x, int y, String label, RotateDirection direction, String tooltipKey) {
        boolean active = this.heldRotation == direction;
        TaczNpcFireUiSkinRenderer.ArrowDirection direction1;
        switch (direction) {
            case LEFT:  direction1 = TaczNpcFireUiSkinRenderer.ArrowDirection.LEFT;  break;
            case RIGHT: direction1 = TaczNpcFireUiSkinRenderer.ArrowDirection.RIGHT; break;
            case UP:    direction1 = TaczNpcFireUiSkinRenderer.ArrowDirection.UP;    break;
            case DOWN:  direction1 = TaczNpcFireUiSkinRenderer.ArrowDirection.DOWN;  break;
            // RESET has no arrow, so the null value below selects the flat button with the "0"
            // label.
            case RESET: direction1 = null; break;
            default: throw new MatchException(null, null);
        }
        TaczNpcFireUiSkinRenderer.ArrowDirection arrow = direction1;
        if (arrow == null) {
            TaczNpcFireUiTheme.drawFlatButton(graphics, this.field_22793, x, y, 18, 18, label, active,
                    true, active);
        } else {
            TaczNpcFireUiTheme.drawArrowButton(graphics, this.field_22793, x, y, 18, 18, label, arrow, active, true);
        }
        this.rotateRegions.add(new RotateRegion(x, y, 18, 18, direction));
        this.addFrameHover(x, y, 18, 18, tooltipKey);
    }

    /**
     * Rotation works only in manual mode (when the preview does not follow the mouse) and only on
     * the GUN or MELEE tabs. The method returns true when a click hit a rotate button, so the
     * caller can treat it as handled.
     */
    private boolean beginPreviewRotation(double mouseX, double mouseY) {
        if (this.previewFollowsMouse || (this.activeCategory != Category.GUN && this.activeCategory != Category.MELEE)) {
            return false;
        }
        for (RotateRegion region : this.rotateRegions) {
            if (!region.contains(mouseX, mouseY)) {
                continue;
            }
            if (region.direction == RotateDirection.RESET) {
                this.previewYawOffset = 0.0F;
                this.previewPitchOffset = 0.0F;
                this.heldRotation = null;
            } else {
                this.heldRotation = region.direction;
                this.lastRotateMs = System.currentTimeMillis();
                // Applying one 70 ms step at once makes a single click move the preview by 23.8
                // units, even before any frame update runs.
                this.applyRotation(region.direction, 70L);
            }
            return true;
        }
        return false;
    }

    /**
     * This runs every frame and turns the time passed since the last tick into rotation.
     */
    private void updateHeldRotation() {
        if (this.heldRotation == null) {
            this.lastRotateMs = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        // The step is limited to between 1 and 80 ms, so a frame stall cannot make the preview
        // jump. For example, a gap of 200 ms counts as 80 ms, which is 27.2 units. The first tick,
        // when lastRotateMs is 0, assumes 16 ms.
        long elapsed = this.lastRotateMs <= 0L ? 16L : Math.min(80L, Math.max(1L, now - this.lastRotateMs));
        this.lastRotateMs = now;
        this.applyRotation(this.heldRotation, elapsed);
    }

    private void applyRotation(RotateDirection direction, long elapsedMs) {
        if (direction == RotateDirection.RESET) {
            this.previewYawOffset = 0.0F;
            this.previewPitchOffset = 0.0F;
            return;
        }
        // The speed is 0.34 units per ms, with at least 1 unit per step. For example, 16 ms gives
        // 5.44 units. Yaw is then limited to ±240 and pitch to ±170.
        float amount = Math.max(1.0F, elapsedMs * 0.34F);
        this.previewYawOffset = clamp(this.previewYawOffset + direction.x * amount, -240.0F, 240.0F);
        this.previewPitchOffset = clamp(this.previewPitchOffset + direction.y * amount, -170.0F, 170.0F);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns null when the client instance or its field_1687 is missing, or when the entity with
     * this id is not a class_1309.
     */
    private class_1309 previewNpc() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 == null) {
            return null;
        }
        class_1297 entity = minecraft.field_1687.method_8469(this.entityId);
        return entity instanceof class_1309 livingEntity ? livingEntity : null;
    }

    /**
     * Draws one line when the stack is not supported, or two lines, 14 pixels apart, when it is.
     * The hover frame is at least 190 or 220 pixels wide but never wider than the given width.
     */
    private void renderGunSpecs(class_332 graphics, int x, int y, int width) {
        GunSpecSource source = this.gunSpecSource();
        class_1799 stack = source.stack;
        ManagedGunInfo gun = ManagedWeaponClassifier.inspect(stack);
        if (!gun.supported()) {
            String label = tr("screen.tacznpcfire.gun_specs_none");
            graphics.method_51433(this.field_22793, this.trimToWidth(label, width), x, y, 0xC8CDD8, false);
            this.addFrameHover(x, y - 1, Math.min(width, Math.max(190, this.field_22793.method_1727(label))), 18, "tooltip.tacznpcfire.gun_specs");
            return;
        }
        String title = stack.method_7954().getString();
        String headline = source.selected
                ? tr("screen.tacznpcfire.gun_specs_selected", title)
                : tr("screen.tacznpcfire.gun_specs_current", title);
        // The rate shown is always at least 1, even when the gun reports zero or less.
        String details = tr("screen.tacznpcfire.gun_specs_values", Math.max(1, gun.nativeRpm()));
        String visibleHeadline = this.trimToWidth(headline, width);
        String visibleDetails = this.trimToWidth(details, width);
        graphics.method_51433(this.field_22793, visibleHeadline, x, y, 0xD8DDE8, false);
        graphics.method_51433(this.field_22793, visibleDetails, x, y + 14, 0xD8DDE8, false);
        int hoverWidth = Math.min(width, Math.max(220, Math.max(this.field_22793.method_1727(visibleHeadline), this.field_22793.method_1727(visibleDetails))));
        this.addFrameHover(x, y - 1, hoverWidth, 32, "tooltip.tacznpcfire.gun_specs");
    }

    /**
     * Picks the stack to describe, in this order: the -2 marker, then a matching stack in the
     * draft's ranged pool, then the selected slot, then the stored selected stack, and finally the
     * NPC's held stack. Only the last choice is marked as not selected, so its headline uses the
     * "current" text.
     */
    private GunSpecSource gunSpecSource() {
        if (this.selectedGunSlot == -2) {
            return new GunSpecSource(class_1799.field_8037, true);
        }
        class_1799 pooled = poolPreviewStack(this.draft.rangedWeaponPool, this.selectedGunStack);
        if (!pooled.method_7960()) {
            return new GunSpecSource(pooled, true);
        }

        GunSlot selected = this.selectedGun();
        if (selected != null && !selected.stack.method_7960()) {
            return new GunSpecSource(selected.stack, true);
        }
        if (this.selectedGunSlot >= 0 && !this.selectedGunStack.method_7960()) {
            return new GunSpecSource(this.selectedGunStack, true);
        }
        // Fall back to whatever the NPC currently holds.
        class_1309 npc = previewNpc();
        return new GunSpecSource(npc == null ? class_1799.field_8037 : npc.method_6047(), false);
    }

    /**
     * Returns "none" for a missing or empty stack. It returns "vanilla" when there are no attacks
     * or none has an animation, and "unavailable" when any step of the reflective lookup fails.
     * For example, attacks with the animations "mod:slash" and "" give ["slash"].
     */
    private static List<String> meleeMotionSet(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return List.of("none");
        }
        try {
            Class<?> registry = WarfareReflection.forName("net.bettercombat.logic.WeaponRegistry");
            Method getAttributes = WarfareReflection.getMethod(registry, "getAttributes", class_1799.class);
            getAttributes.setAccessible(true);
            // getAttributes is called as a static method. If it returns null, callNoArg also gives
            // null, and the method reports "vanilla".
            Object attributes = getAttributes.invoke(null, stack);
            Object attacks = callNoArg(attributes, "attacks");
            int length = attacks == null ? 0 : Array.getLength(attacks);
            if (length <= 0) {
                return List.of("vanilla");
            }
            List<String> names = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                Object attack = Array.get(attacks, i);
                Object animation = callNoArg(attack, "animation");
                if (animation == null || String.valueOf(animation).isBlank()) {
                    continue;
                }
                names.add(shortAnimationName(String.valueOf(animation)));
            }
            return names.isEmpty() ? List.of("vanilla") : names;
        } catch (Throwable ignored) {
            return List.of("unavailable");
        }
    }

    /**
     * Any failure, including an exception thrown by the called method, comes back as null. So null
     * cannot tell a failed call apart from a call that really returned null.
     */
    private static Object callNoArg(Object target, String name) {
        if (target == null) return null;
        try {
            Method method = WarfareReflection.getMethod(target.getClass(), name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object callStringArg(Object target, String name, String value) {
        if (target == null) return null;
        try {
            Method method = WarfareReflection.getMethod(target.getClass(), name, String.class);
            method.setAccessible(true);
            return method.invoke(target, value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object callIntArg(Object target, String name, int value) {
        if (target == null) return null;
        try {
            Method method = WarfareReflection.getMethod(target.getClass(), name, int.class);
            return method.invoke(target, value);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static boolean isCustomNpc(class_1309 entity) {
        return DwNpcActorApi.isNpc(entity);
    }

    // Looks up the CustomNPCs AI data object by the field's type name.
    private static Object findCustomNpcAi(class_1309 entity) throws IllegalAccessException {
        if (entity == null) return null;
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (!"noppes.npcs.entity.data.DataAI".equals(field.getType().getName())) {
                    continue;
                }
                field.setAccessible(true);
                return field.get(entity);
            }
        }
        return null;
    }

    /**
     * Tries a field first, then a getter named from it, so "range" becomes getRange. A field that
     * exists but holds null also falls through to the getter.
     */
    private static Object readMember(Object target, String name) {
        if (target == null || name == null || name.isBlank()) return null;
        Object fieldValue = readField(target, name);
        if (fieldValue != null) return fieldValue;
        return callNoArg(target, "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    /**
     * Searches from the runtime class upward. A field that is missing or a value that fails to
     * convert (for example, a NumberFormatException) is ignored, and the search moves on to the
     * superclass. The method returns false only when no class accepts the write.
     */
    private static boolean writeMember(Object target, String name, Object value) {
        if (target == null || name == null || name.isBlank()) return false;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = WarfareReflection.getDeclaredField(type, name);
                field.setAccessible(true);
                Object clean = coerceMemberValue(value, field.getType());
                field.set(target, clean);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static boolean clearMember(Object target, String name) {
        if (target == null || name == null || name.isBlank()) return false;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = WarfareReflection.getDeclaredField(type, name);
                // A primitive field cannot hold null, so the method stops at once and does not try
                // superclasses.
                if (field.getType().isPrimitive()) return false;
                field.setAccessible(true);
                field.set(target, null);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * The first class up the hierarchy that declares the name wins, so a subclass field hides a
     * superclass field with the same name.
     */
    private static Object readField(Object target, String name) {
        if (target == null || name == null || name.isBlank()) return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = WarfareReflection.getDeclaredField(type, name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    // Converts the value through its text form to the field's type; null becomes an empty string.
    private static Object coerceMemberValue(Object value, Class<?> type) {
        // A boxed Integer aimed at an int field fails the isInstance check and goes through text
        // form: 5 becomes "5" and then 5. Types with no case here, such as long, get the original
        // value back.
        if (value != null && type.isInstance(value)) return value;
        String text = String.valueOf(value == null ? "" : value);
        if (type == String.class || type == Object.class) return text;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == byte.class || type == Byte.class) return Byte.parseByte(text);
        if (type == short.class || type == Short.class) return Short.parseShort(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        return value;
    }

    /**
     * For example, "mod:swing" becomes "swing". A colon at the very end, as in "swing:", leaves
     * the string unchanged.
     */
    private static String shortAnimationName(String animation) {
        String clean = animation == null ? "" : animation.trim();
        int colon = clean.indexOf(':');
        return colon >= 0 && colon + 1 < clean.length() ? clean.substring(colon + 1) : clean;
    }

    /**
     * Removes one character at a time until the text plus "..." fits. If no prefix fits, the
     * result is just "...", which can still be wider than maxWidth.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (this.field_22793.method_1727(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int suffixWidth = this.field_22793.method_1727(suffix);
        String trimmed = text;
        while (!trimmed.isEmpty() && this.field_22793.method_1727(trimmed) + suffixWidth > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + suffix;
    }

    /**
     * Each slot's hit box is 20 by 20 pixels, and the list tested depends on the active tab. The
     * method returns true as soon as one slot is hovered, whether its tooltip is drawn now or
     * queued.
     */
    private boolean renderGunTooltip(class_332 graphics, int mouseX, int mouseY) {
        if (this.activeCategory != Category.GUN && this.activeCategory != Category.MELEE) {
            return false;
        }
        List<GunSlot> slots = this.activeCategory == Category.MELEE ? this.meleeSlots : this.gunSlots;
        for (GunSlot slot : slots) {
            if (contains(slot.x, slot.y, 20, 20, mouseX, mouseY)) {
                if (this.queueScaledItemTooltip) {
                    this.queuedTooltipStack = slot.stack;
                } else {
                    graphics.method_51446(this.field_22793, slot.stack, mouseX, mouseY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Hover frames take priority over slot tooltips. Turning off hoverTooltipsEnabled hides both
     * kinds.
     */
    private void renderHoverTooltip(class_332 graphics, int mouseX, int mouseY) {
        if (!this.hoverTooltipsEnabled) {
            return;
        }
        HoverRegion hover = this.hovered(mouseX, mouseY);
        if (hover != null) {
            this.renderTextTooltip(graphics, mouseX, mouseY, hover.tooltipKey, hover.isConfigLocked());
            return;
        }
        this.renderGunTooltip(graphics, mouseX, mouseY);
    }

    /**
     * A locked control shows an alert tooltip, with the lock notice as its title above the normal
     * text. Both kinds of tooltip are kept inside the editor's width and height.
     */
    private void renderTextTooltip(class_332 graphics, int mouseX, int mouseY, String tooltipKey, boolean configLocked) {
        if (configLocked) {
            TaczNpcFireUiTheme.drawAlertTextTooltip(graphics, this.field_22793, tr("tooltip.tacznpcfire.config_lock"),
                    tr(tooltipKey), mouseX, mouseY, this.editorWidth(), this.editorHeight());
            return;
        }
        TaczNpcFireUiTheme.drawTextTooltip(graphics, this.field_22793, tr(tooltipKey), mouseX, mouseY, this.editorWidth(), this.editorHeight());
    }

    /**
     * An index at or past the number of steps also counts as inactive, as well as -1.
     */
    private boolean isTourActive() {
        return this.activeTourIndex >= 0 && this.activeTourIndex < this.tourSteps.size();
    }

    // While the tour is active every click is consumed.
    private boolean handleTourClick(double mouseX, double mouseY) {
        if (!this.isTourActive()) {
            return false;
        }
        // Skip is checked before Next, so where the two boxes overlap, the click ends the tour.
        if (contains(this.tourSkipX, this.tourSkipY, this.tourSkipWidth, 18, mouseX, mouseY)) {
            this.activeTourIndex = -1;
            return true;
        }
        if (contains(this.tourNextX, this.tourNextY, this.tourNextWidth, 18, mouseX, mouseY)) {
            // On the last step, Next ends the tour. For example, with 3 steps at index 2, 3 ≥ 3
            // sets the index to -1.
            if (this.activeTourIndex + 1 >= this.tourSteps.size()) {
                this.activeTourIndex = -1;
            } else {
                this.showTourStep(this.activeTourIndex + 1);
            }
            return true;
        }
        // A click outside both buttons still returns true, so the screen underneath never receives
        // it.
        return true;
    }
}
