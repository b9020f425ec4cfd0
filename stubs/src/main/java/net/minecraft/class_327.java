// Stand-in for Minecraft (intermediary names): TextRenderer (class_327), a fixed-width font:
// every character is 6 pixels wide and a line is 9 pixels high. Drawing in the world draws nothing
// but remembers the text (worldText(), a stand-in addition).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_327 {
    private static final int CHAR_WIDTH = 6;
    private final List<String> worldText = new ArrayList<>();

    /** Stand-in addition: the text drawn in the world since the world renderer's last frame began. */
    public List<String> worldText() {
        return worldText;
    }

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public String method_27523(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        this.worldText.add(text);
        return (int) x + this.method_1727(text) + (shadow ? 1 : 0);
    }

    public enum class_6415 {
        field_33993,
        field_33994,
        field_33995
    }
}
