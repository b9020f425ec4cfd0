// Stand-in for Minecraft (intermediary names): TextFieldWidget (class_342), a one-line text box
// with a cursor, selection, maximum length, filter and change listener, edited by typed keys.
package net.minecraft;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private boolean editable = true;
    private int cursor;
    private int selectionEnd;
    private int editableColor = 0xE0E0E0;
    private int uneditableColor = 0x707070;
    private String suggestion;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = Objects::nonNull;
    private BiFunction<String, Integer, class_5481> renderTextProvider;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.font = textRenderer;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_1854(BiFunction<String, Integer, class_5481> renderTextProvider) {
        this.renderTextProvider = renderTextProvider;
    }

    public void method_1852(String text) {
        if (!this.textPredicate.test(text)) {
            return;
        }
        this.text = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        this.method_1872(false);
        this.selectionEnd = this.cursor;
        this.onChanged(text);
    }

    public String method_1882() {
        return this.text;
    }

    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    public void method_1867(String text) {
        int start = Math.min(this.cursor, this.selectionEnd);
        int end = Math.max(this.cursor, this.selectionEnd);
        int room = this.maxLength - this.text.length() - (start - end);
        String insert = stripInvalidChars(text);
        if (room < insert.length()) {
            insert = insert.substring(0, Math.max(0, room));
        }
        String result = new StringBuilder(this.text).replace(start, end, insert).toString();
        if (!this.textPredicate.test(result)) {
            return;
        }
        this.text = result;
        this.method_1883(start + insert.length(), false);
        this.selectionEnd = this.cursor;
        this.onChanged(this.text);
    }

    private void onChanged(String newText) {
        if (this.changedListener != null) {
            this.changedListener.accept(newText);
        }
    }

    private void erase(int offset) {
        if (this.text.isEmpty()) {
            return;
        }
        if (this.selectionEnd != this.cursor) {
            this.method_1867("");
            return;
        }
        int target = Math.max(0, Math.min(this.text.length(), this.cursor + offset));
        int start = Math.min(target, this.cursor);
        int end = Math.max(target, this.cursor);
        if (start == end) {
            return;
        }
        String result = new StringBuilder(this.text).delete(start, end).toString();
        if (!this.textPredicate.test(result)) {
            return;
        }
        this.text = result;
        this.method_1883(start, false);
        this.selectionEnd = this.cursor;
        this.onChanged(this.text);
    }

    public void method_1883(int cursor, boolean shiftKeyPressed) {
        this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        if (!shiftKeyPressed) {
            this.selectionEnd = this.cursor;
        }
    }

    public void method_1870(boolean shiftKeyPressed) {
        this.method_1883(0, shiftKeyPressed);
    }

    public void method_1872(boolean shiftKeyPressed) {
        this.method_1883(this.text.length(), shiftKeyPressed);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!this.method_20315()) {
            return false;
        }
        // Shift and Control come from the modifiers bits here, while Minecraft's text field asks
        // the screen whether those keys are held.
        boolean shift = (modifiers & 1) != 0;
        boolean control = (modifiers & 2) != 0;
        // Only select-all is handled here; Minecraft's field also copies, cuts and pastes through
        // the clipboard.
        if (control && keyCode == 65) {
            this.method_1872(false);
            this.selectionEnd = 0;
            return true;
        }
        switch (keyCode) {
            case 259:
                if (this.editable) {
                    // Erases one character even with Control held, where Minecraft erases a whole
                    // word.
                    this.erase(-1);
                }
                return true;
            case 261:
                if (this.editable) {
                    this.erase(1);
                }
                return true;
            case 262:
                // Moves one character even with Control held, where Minecraft skips a word.
                this.method_1883(this.cursor + 1, shift);
                return true;
            case 263:
                this.method_1883(this.cursor - 1, shift);
                return true;
            case 268:
                this.method_1870(shift);
                return true;
            case 269:
                this.method_1872(shift);
                return true;
            default:
                return false;
        }
    }

    public boolean method_20315() {
        return this.field_22764 && this.method_25370() && this.editable;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!this.method_20315()) {
            return false;
        }
        if (isValidChar(chr)) {
            if (this.editable) {
                this.method_1867(Character.toString(chr));
            }
            return true;
        }
        return false;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        // No scroll offset or Shift selection is used here, unlike Minecraft's field.
        int offset = (int) Math.floor(mouseX) - this.method_46426() - (this.drawsBackground ? 4 : 0);
        String visible = this.font.method_27523(this.text, Math.max(0, offset));
        this.method_1883(visible.length(), false);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = this.method_46426();
        int y = this.method_46427();
        if (this.drawsBackground) {
            context.method_25294(x - 1, y - 1, x + this.field_22758 + 1, y + this.field_22759 + 1, this.method_25370() ? -1 : -6250336);
            context.method_25294(x, y, x + this.field_22758, y + this.field_22759, -16777216);
        }
        int textX = this.drawsBackground ? x + 4 : x;
        int textY = this.drawsBackground ? y + (this.field_22759 - 8) / 2 : y;
        int color = this.editable ? this.editableColor : this.uneditableColor;
        // Text is drawn from its first character with no cursor or selection here; Minecraft
        // scrolls to keep the cursor in view and draws both.
        String visible = this.font.method_27523(this.text, this.method_1859());
        int end = this.renderTextProvider == null
                ? context.method_51433(this.font, visible, textX, textY, color, true)
                : context.method_51430(this.font, this.renderTextProvider.apply(visible, 0), textX, textY, color, true);
        // Minecraft shows the suggestion only when the cursor is at the end and the text is below
        // its maximum length, not when the whole text fits.
        if (this.suggestion != null && this.text.length() == visible.length()) {
            context.method_51433(this.font, this.suggestion, end - 1, textY, -8355712, true);
        }
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (this.text.length() > maxLength) {
            this.text = this.text.substring(0, maxLength);
            this.onChanged(this.text);
        }
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    public void method_1860(int color) {
        this.uneditableColor = color;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public int method_1859() {
        return this.drawsBackground ? this.field_22758 - 8 : this.field_22758;
    }

    public void method_1887(String suggestion) {
        this.suggestion = suggestion;
    }

    private static boolean isValidChar(char chr) {
        return chr != 167 && chr >= ' ' && chr != 127;
    }

    private static String stripInvalidChars(String text) {
        StringBuilder builder = new StringBuilder();
        for (char chr : text.toCharArray()) {
            if (isValidChar(chr)) {
                builder.append(chr);
            }
        }
        return builder.toString();
    }
}
