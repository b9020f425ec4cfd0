/*
 * Implements a horizontal slider over a float range that snaps to a fixed step and reports each
 * real change through a callback. The constructor normalizes the size, bounds and step. The value
 * is set only through clampAndSnap, whether it comes from a click, drag, scroll, setValue or
 * parsed text, so it stays inside the range on a step boundary. A left click on the track starts a
 * drag that mouseDragged continues and mouseReleased or cancelDrag ends. render maps the value to
 * a pixel column with valueX, and the static helpers let a text box check and convert typed input
 * with the same rules.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.function.Consumer;

import net.minecraft.class_327;
import net.minecraft.class_332;

final class TaczNpcPoseValueSlider {
    private static final int TRACK_LEFT_PADDING = 7;
    private static final int TRACK_RIGHT_PADDING = 7;
    /**
     * Tolerance used as the lower limit for step, and for treating two values, or a zero-width
     * range, as equal.
     */
    private static final float EPSILON = 1.0E-5F;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final float minimum;
    private final float maximum;
    private final float step;
    private final Consumer<Float> changed;
    /**
     * Set only in the constructor and in setValue, both through clampAndSnap, so it is always
     * within minimum..maximum on a step from minimum.
     */
    private float value;
    private boolean active;
    /**
     * True from a left click on the track until the left button is released or cancelDrag runs;
     * mouseDragged ignores movement otherwise.
     */
    private boolean dragging;

    TaczNpcPoseValueSlider(
        int x,
        int y,
        int width,
        int height,
        float minimum,
        float maximum,
        float step,
        float value,
        boolean active,
        Consumer<Float> changed
    ) {
        this.x = x;
        this.y = y;
        // The minimum sizes keep the track at least 34 pixels wide after the 7-pixel padding on
        // each side (48 - 14), and leave room for the knob's 3-pixel inset at top and bottom.
        this.width = Math.max(48, width);
        this.height = Math.max(14, height);
        // Swapped bounds are put back in order, and a zero or negative step becomes its absolute
        // value with a lower limit of EPSILON, so the later division by step never divides by
        // zero.
        this.minimum = Math.min(minimum, maximum);
        this.maximum = Math.max(minimum, maximum);
        this.step = Math.max(EPSILON, Math.abs(step));
        // The starting value is snapped but does not fire the changed callback.
        this.value = clampAndSnap(value, this.minimum, this.maximum, this.step);
        this.active = active;
        this.changed = changed;
    }

    void render(class_332 graphics, class_327 font, int mouseX, int mouseY) {
        boolean hovered = this.contains(mouseX, mouseY);
        TaczNpcFireUiTheme.drawInputFrame(graphics, this.x, this.y, this.width, this.height, this.dragging || hovered, this.active);
        int trackX = this.trackX();
        int trackRight = this.trackRight();
        int centerY = this.y + this.height / 2;
        int knobX = this.knobX();
        int zeroX = this.valueX(0.0F);
        // When the range crosses zero, the fill grows from the zero mark toward the knob in either
        // direction; otherwise it grows from the left end of the track. Example: in -1..1, a value
        // of -0.5 fills from the knob to the center.
        int startX = this.minimum < 0.0F && this.maximum > 0.0F ? zeroX : trackX;
        int fillLeft = Math.min(startX, knobX);
        int fillRight = Math.max(startX, knobX);
        graphics.method_25294(trackX, centerY - 1, trackRight, centerY + 1, this.active ? 0xFF414B58 : 0xFF2A2F38);
        if (this.active) {
            // fillRight + 1 makes the fill include the knob's own column.
            graphics.method_25294(fillLeft, centerY - 1, fillRight + 1, centerY + 1, 0xFF9DC5FF);
        }
        // A short vertical tick marks zero, drawn only when zero lies strictly inside the range.
        if (this.minimum < 0.0F && this.maximum > 0.0F) {
            graphics.method_25294(zeroX, centerY - 4, zeroX + 1, centerY + 4, this.active ? 0xFF66717E : 0xFF333943);
        }
        // The knob is five pixels wide, centered on knobX and inset three pixels from the top and
        // bottom; its color has separate inactive, hovered-or-dragging and plain states.
        graphics.method_25294(knobX - 2, this.y + 3, knobX + 3, this.y + this.height - 3, !this.active ? 0xFF4A4F58 : this.dragging || hovered ? 0xFFA7FF70 : 0xFFE8EEF8);
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) on an active slider starts a drag, and only within the track
        // plus three pixels past either end, over the full height; the value jumps to the click
        // point at once.
        if (!this.active || button != 0 || !this.insideTrack(mouseX, mouseY)) {
            return false;
        }
        this.dragging = true;
        this.updateFromMouse(mouseX);
        return true;
    }

    boolean mouseDragged(double mouseX, int button) {
        if (!this.active || !this.dragging || button != 0) {
            return false;
        }
        this.updateFromMouse(mouseX);
        return true;
    }

    boolean mouseReleased(int button) {
        // Does not check active, so a drag that is under way still ends on release.
        if (button != 0 || !this.dragging) {
            return false;
        }
        this.dragging = false;
        return true;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Any nonzero delta moves exactly one step in the direction of its sign, whatever its
        // size. At a limit, clampAndSnap leaves the value unchanged, so no callback fires, yet the
        // event still counts as handled.
        if (!this.active || delta == 0.0 || !this.contains(mouseX, mouseY)) {
            return false;
        }
        this.setValue(this.value + (float) Math.signum(delta) * this.step);
        return true;
    }

    void cancelDrag() {
        this.dragging = false;
    }

    private void updateFromMouse(double mouseX) {
        // The width passed in is at least 1, so valueFromMouse never divides by zero.
        this.setValue(valueFromMouse(mouseX, this.trackX(), Math.max(1, this.trackRight() - this.trackX()), this.minimum, this.maximum, this.step));
    }

    void setValue(float requested) {
        float clean = clampAndSnap(requested, this.minimum, this.maximum, this.step);
        // Skips the callback when the snapped result equals the current value within EPSILON, so
        // moving inside one step or setting the same value again fires nothing.
        if (Math.abs(clean - this.value) <= EPSILON) {
            return;
        }
        this.value = clean;
        // changed may be null; the value is then only stored.
        if (this.changed != null) {
            this.changed.accept(Float.valueOf(clean));
        }
    }

    float value() {
        return this.value;
    }

    private boolean contains(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
    }

    private boolean insideTrack(double mouseX, double mouseY) {
        return mouseX >= this.trackX() - 3 && mouseX <= this.trackRight() + 3 && mouseY >= this.y && mouseY < this.y + this.height;
    }

    private int trackX() {
        return this.x + TRACK_LEFT_PADDING;
    }

    private int trackRight() {
        return this.x + this.width - TRACK_RIGHT_PADDING;
    }

    private int knobX() {
        return this.valueX(this.value);
    }

    private int valueX(float requested) {
        float range = this.maximum - this.minimum;
        // A range within EPSILON of zero puts every value at the left end. Example: width 48 at
        // x=0 gives a track from 7 to 41, and 0.5 in 0..1 lands at 7 + round(34 * 0.5) = 24.
        float normalized = range <= EPSILON ? 0.0F : (requested - this.minimum) / range;
        normalized = Math.max(0.0F, Math.min(1.0F, normalized));
        return this.trackX() + Math.round((this.trackRight() - this.trackX()) * normalized);
    }

    static float valueFromMouse(double mouseX, int trackX, int trackWidth, float minimum, float maximum, float step) {
        int safeWidth = Math.max(1, trackWidth);
        // Positions past either end of the track are clamped to that end. Example: a track at 7
        // with width 100, mouseX 57, range 0..10 and step 1 gives normalized 0.5 and the value 5.
        double normalized = Math.max(0.0, Math.min(1.0, (mouseX - trackX) / safeWidth));
        return clampAndSnap(minimum + (float) normalized * (maximum - minimum), minimum, maximum, step);
    }

    static float clampAndSnap(float requested, float minimum, float maximum, float step) {
        float low = Math.min(minimum, maximum);
        float high = Math.max(minimum, maximum);
        float cleanStep = Math.max(EPSILON, Math.abs(step));
        // NaN and infinities are replaced by the low bound before clamping.
        float finite = Float.isFinite(requested) ? requested : low;
        float clamped = Math.max(low, Math.min(high, finite));
        // Counts whole steps from low, not from zero, then clamps again because rounding up can
        // pass high. Example: 0.37 in 0..1 with step 0.25 gives round(1.48)=1, so 0.25. In -1..1
        // with step 0.75, the value 1.0 snaps to -1 + 3*0.75 = 1.25 and is clamped back to 1.
        float snapped = low + Math.round((clamped - low) / cleanStep) * cleanStep;
        return Math.max(low, Math.min(high, snapped));
    }

    static boolean acceptsNumericText(String text) {
        String clean = text == null ? "" : text.trim();
        // Accepts the partial forms seen while typing (empty, a lone sign or dot, a sign plus a
        // dot), so an edit field can keep them as in-between text.
        if (clean.isEmpty() || clean.equals("+") || clean.equals("-") || clean.equals(".") || clean.equals("+.") || clean.equals("-.")) {
            return true;
        }

        // After an optional leading sign, allows digits and at most one dot, and needs at least
        // one digit. "1.2.3" fails at the second dot and "1e5" fails at the e.
        int index = clean.charAt(0) == '+' || clean.charAt(0) == '-' ? 1 : 0;
        boolean dot = false;
        boolean digit = false;
        for (; index < clean.length(); index++) {
            char character = clean.charAt(index);
            if (character == '.' && !dot) {
                dot = true;
                continue;
            }
            if (character < '0' || character > '9') {
                return false;
            }
            digit = true;
        }
        return digit;
    }

    static Float parseNumericText(String text, float minimum, float maximum, float step) {
        String clean = text == null ? "" : text.trim();
        // Rejects the partial forms that acceptsNumericText lets through, since they hold no
        // number. Example: "12.5" with range 0..10 and step 0.5 returns 10, while "-" returns
        // null.
        if (!acceptsNumericText(clean) || clean.isEmpty() || clean.equals("+") || clean.equals("-") || clean.equals(".") || clean.equals("+.") || clean.equals("-.")) {
            return null;
        }
        try {
            float parsed = Float.parseFloat(clean);
            // A digit string too large for a float parses to infinity and is returned as null
            // rather than clamped.
            return Float.isFinite(parsed) ? Float.valueOf(clampAndSnap(parsed, minimum, maximum, step)) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

}
