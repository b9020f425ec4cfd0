package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

final class BoobyTrapPasswordScreen extends class_437 {
    private static final int TEXT_PANEL_WIDTH = 360;
    private static final int TEXT_PANEL_HEIGHT = 132;
    private static final int KEYPAD_PANEL_WIDTH = 260;
    private static final int KEYPAD_PANEL_HEIGHT = 276;
    private static Method visualOrderMethod;

    private final UUID trapId;
    private final int passwordMode;
    private final class_437 parent;
    private final BoobyTrapKeypadModel keypad = new BoobyTrapKeypadModel();
    private UUID nonce;
    private class_342 passwordBox;
    private boolean submitting;
    private String status = "";

    BoobyTrapPasswordScreen(UUID trapId, UUID nonce, String ignoredDisplayName, int passwordMode, class_437 parent) {
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.booby_trap.password_prompt.enter")));
        this.trapId = trapId;
        this.nonce = nonce;
        this.passwordMode = passwordMode;
        this.parent = parent instanceof BoobyTrapPasswordScreen ? null : parent;
    }

    @Override
    protected void method_25426() {
        this.keypad.clear();
        int left = this.left();
        int top = this.top();
        if (this.isKeypad()) {
            this.buildKeypad(left, top);
            return;
        }
        this.buildTextInput(left, top);
    }

    private void buildTextInput(int left, int top) {
        this.passwordBox = new DwEditorTextField(this.field_22793, left + 20, top + 38, 320, 24,
                TaczNpcFireText.literal(tr("screen.tacznpcfire.booby_trap.password_prompt.enter")));
        BoobyTrapPasswordScreen.setBoxMaxLength(this.passwordBox, 32);
        BoobyTrapPasswordScreen.setBoxBordered(this.passwordBox, false);
        BoobyTrapPasswordScreen.setPasswordFormatter(this.passwordBox);
        BoobyTrapPasswordScreen.setBoxValue(this.passwordBox, "");
        this.method_37063(this.passwordBox);
        this.setFocused(this.passwordBox);
        this.addButton(left + TEXT_PANEL_WIDTH - 194, top + 88, 80, 22,
                tr("screen.tacznpcfire.booby_trap.submit"), b -> this.submit());
        this.addButton(left + TEXT_PANEL_WIDTH - 104, top + 88, 80, 22,
                tr("screen.tacznpcfire.booby_trap.cancel"), b -> this.closeToParent());
    }

    private void buildKeypad(int left, int top) {
        int buttonWidth = 64;
        int buttonHeight = 28;
        int gap = 6;
        int gridX = left + 28;
        int gridY = top + 70;
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "⌫"};
        for (int index = 0; index < labels.length; index++) {
            int column = index % 3;
            int row = index / 3;
            String label = labels[index];
            this.addButton(gridX + column * (buttonWidth + gap), gridY + row * (buttonHeight + gap),
                    buttonWidth, buttonHeight, label, b -> this.handleKeypadLabel(label));
        }
        int fullWidth = buttonWidth * 3 + gap * 2;
        this.addButton(gridX, top + 208, fullWidth, 24,
                tr("screen.tacznpcfire.booby_trap.password_prompt.enter_button"), b -> this.submit());
        this.addButton(gridX, top + 238, fullWidth, 20,
                tr("screen.tacznpcfire.booby_trap.cancel"), b -> this.closeToParent());
    }

    private void handleKeypadLabel(String label) {
        if (this.submitting) {
            return;
        }
        if ("C".equals(label)) {
            this.keypad.clear();
        } else if ("⌫".equals(label)) {
            this.keypad.backspace();
        } else if (label != null && label.length() == 1) {
            this.keypad.append(label.charAt(0));
        }
        this.status = "";
    }

    private void submit() {
        if (this.submitting) {
            return;
        }
        String password = this.isKeypad() ? this.keypad.value() : BoobyTrapPasswordScreen.getBoxValue(this.passwordBox);
        if (password.isEmpty()) {
            this.status = tr("message.tacznpcfire.booby_trap.password_input_required");
            return;
        }
        this.submitting = true;
        this.status = tr("screen.tacznpcfire.booby_trap.checking");
        TaczNpcFireNetwork.submitBoobyTrapPassword(this.trapId, this.nonce, password);
    }

    void receiveResult(boolean success, boolean close, UUID nextNonce, String messageKey) {
        this.submitting = false;
        this.status = tr(messageKey);
        this.keypad.clear();
        if (this.passwordBox != null) {
            BoobyTrapPasswordScreen.setBoxValue(this.passwordBox, "");
        }
        if (close) {
            this.closeToParent();
            return;
        }
        this.nonce = nextNonce;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        int left = this.left();
        int top = this.top();
        int width = this.panelWidth();
        int height = this.panelHeight();
        TaczNpcFireUiTheme.drawPanel(graphics, left, top, width, height);
        graphics.method_51433(this.field_22793,
                tr("screen.tacznpcfire.booby_trap.password_prompt.enter"),
                left + 20, top + 16, 0xffa7ff70, false);
        if (this.isKeypad()) {
            TaczNpcFireUiTheme.drawInputFrame(graphics, left + 28, top + 38, 204, 24, false, !this.submitting);
            String masked = this.keypad.masked();
            int textX = left + (KEYPAD_PANEL_WIDTH - this.field_22793.method_1727(masked)) / 2;
            graphics.method_51433(this.field_22793, masked, textX, top + 46, 0xffe8eef8, false);
            if (!this.status.isBlank()) {
                graphics.method_51433(this.field_22793,
                        TaczNpcFireUiTheme.trim(this.field_22793, this.status, 220),
                        left + 20, top + 263, this.submitting ? 0xffc9deff : 0xffff8c7e, false);
            }
        } else if (!this.status.isBlank()) {
            graphics.method_51433(this.field_22793,
                    TaczNpcFireUiTheme.trim(this.field_22793, this.status, 320),
                    left + 20, top + 70, this.submitting ? 0xffc9deff : 0xffff8c7e, false);
        }
        TaczNpcFireScreenRender.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (DwEditorSaveShortcut.handle(this, keyCode, scanCode, modifiers)) {
            return true;
        }
        return this.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            this.closeToParent();
            return true;
        }
        if (keyCode == 257 || keyCode == 335) {
            this.submit();
            return true;
        }
        if (this.isKeypad()) {
            if (this.submitting) {
                return false;
            }
            if (keyCode == 259) {
                this.keypad.backspace();
                this.status = "";
                return true;
            }
            if (keyCode == 261) {
                this.keypad.clear();
                this.status = "";
                return true;
            }
            char digit = BoobyTrapPasswordScreen.digitForKey(keyCode);
            if (digit != '\u0000') {
                this.keypad.append(digit);
                this.status = "";
                return true;
            }
            return false;
        }
        return this.passwordBox != null && BoobyTrapPasswordScreen.invokeBoxBoolean(
                this.passwordBox, "m_7933_", "keyPressed",
                new Class<?>[] {Integer.TYPE, Integer.TYPE, Integer.TYPE}, keyCode, scanCode, modifiers);
    }

    private static char digitForKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return (char) keyCode;
        }
        if (keyCode >= 320 && keyCode <= 329) {
            return (char) ('0' + keyCode - 320);
        }
        return '\u0000';
    }

    private class_4185 addButton(int x, int y, int width, int height, String label, class_4185.class_4241 press) {
        class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, height, label, press);
        this.method_37063(button);
        return button;
    }

    private boolean isKeypad() {
        return this.passwordMode == 0;
    }

    private int panelWidth() {
        return this.isKeypad() ? KEYPAD_PANEL_WIDTH : TEXT_PANEL_WIDTH;
    }

    private int panelHeight() {
        return this.isKeypad() ? KEYPAD_PANEL_HEIGHT : TEXT_PANEL_HEIGHT;
    }

    private int left() {
        return Math.max(4, (this.field_22789 - this.panelWidth()) / 2);
    }

    private int top() {
        return Math.max(4, (this.field_22790 - this.panelHeight()) / 2);
    }

    private void closeToParent() {
        class_310.method_1551().method_1507(this.parent);
    }

    public void method_25419() {
        this.closeToParent();
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    private void setFocused(class_342 box) {
        try {
            java.lang.reflect.Method method;
            try {
                method = WarfareReflection.getMethod(class_437.class, "m_7522_", class_364.class);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_437.class, "setFocused", class_364.class);
            }
            method.invoke(this, box);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void setBoxMaxLength(class_342 box, int maxLength) {
        BoobyTrapPasswordScreen.invokeBox(box, "m_94199_", "setMaxLength",
                new Class<?>[] {Integer.TYPE}, maxLength);
    }

    private static void setBoxBordered(class_342 box, boolean bordered) {
        BoobyTrapPasswordScreen.invokeBox(box, "m_94182_", "setBordered",
                new Class<?>[] {Boolean.TYPE}, bordered);
    }

    private static void setBoxValue(class_342 box, String value) {
        BoobyTrapPasswordScreen.invokeBox(box, "m_94144_", "setValue",
                new Class<?>[] {String.class}, value);
    }

    private static void setBoxFilter(class_342 box, Predicate<String> filter) {
        BoobyTrapPasswordScreen.invokeBox(box, "m_94153_", "setFilter",
                new Class<?>[] {Predicate.class}, filter);
    }

    private static void setPasswordFormatter(class_342 box) {
        BiFunction<String, Integer, class_5481> formatter =
                (value, offset) -> BoobyTrapPasswordScreen.maskedSequence(value);
        BoobyTrapPasswordScreen.invokeBox(box, "m_94149_", "setFormatter",
                new Class<?>[] {BiFunction.class}, formatter);
    }

    private static boolean isBoxFocused(class_342 box) {
        if (box == null) {
            return false;
        }
        Object value = BoobyTrapPasswordScreen.invokeBox(box, "m_93696_", "isFocused", new Class<?>[0]);
        return value instanceof Boolean bool && bool;
    }

    private static class_5481 maskedSequence(String value) {
        Object component = TaczNpcFireText.literal("•".repeat(value == null ? 0 : value.length()));
        try {
            if (visualOrderMethod == null) {
                try {
                    visualOrderMethod = WarfareReflection.getMethod(component.getClass(), "m_7532_");
                } catch (NoSuchMethodException ignored) {
                    visualOrderMethod = WarfareReflection.getMethod(component.getClass(), "getVisualOrderText");
                }
            }
            return (class_5481) visualOrderMethod.invoke(component);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new IllegalStateException("Could not format password field", exception);
        }
    }

    private static String getBoxValue(class_342 box) {
        Object value = BoobyTrapPasswordScreen.invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
        return value == null ? "" : value.toString();
    }

    private static Object invokeBox(class_342 box, String runtimeName,
                                      String mappedName, Class<?>[] parameterTypes,
                                      Object... args) {
        try {
            java.lang.reflect.Method method;
            try {
                method = WarfareReflection.getMethod(class_342.class, runtimeName, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_342.class, mappedName, parameterTypes);
            }
            return method.invoke(box, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not access EditBox " + mappedName, exception);
        }
    }

    private static boolean invokeBoxBoolean(class_342 box, String runtimeName,
                                             String mappedName,
                                             Class<?>[] parameterTypes, Object... args) {
        Object value = BoobyTrapPasswordScreen.invokeBox(
                box, runtimeName, mappedName, parameterTypes, args);
        return value instanceof Boolean bool && bool;
    }

    private static String tr(String key, Object... args) {
        try {
            java.lang.reflect.Method method;
            try {
                method = WarfareReflection.getMethod(class_1074.class, "m_118938_", String.class,
                        Object[].class);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_1074.class, "get", String.class,
                        Object[].class);
            }
            return (String) method.invoke(null, key, args);
        } catch (ReflectiveOperationException ignored) {
            return key;
        }
    }
}
