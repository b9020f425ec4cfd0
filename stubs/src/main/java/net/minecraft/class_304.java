// Stand-in for Minecraft (intermediary names): KeyBinding (class_304), a named key with a default
// key code; pressed while its key is held.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    private static final Map<Integer, List<class_304>> KEY_TO_BINDINGS = new HashMap<>();
    private final String translationKey;
    private boolean pressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        synchronized (KEY_TO_BINDINGS) {
            KEY_TO_BINDINGS.computeIfAbsent(code, ignored -> new ArrayList<>()).add(this);
        }
    }

    /** setKeyPressed (the stand-in keys bindings by key code). */
    public static void method_1416(int code, boolean pressed) {
        List<class_304> bindings;
        synchronized (KEY_TO_BINDINGS) {
            bindings = List.copyOf(KEY_TO_BINDINGS.getOrDefault(code, List.of()));
        }
        for (class_304 binding : bindings) {
            binding.method_23481(pressed);
        }
    }

    public boolean method_1434() {
        return this.pressed;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    public String method_1431() {
        return this.translationKey;
    }
}
