// Stand-in for Minecraft (intermediary names): DrawContext (class_332). Draws nothing; keeps the
// pose stack and scissor calls working and remembers every piece of text it was asked to draw, so
// a run can read what a screen or HUD shows, and where (drawnText() and textAt(), stand-in additions).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final class_4597.class_4598 vertexConsumers;
    private final List<String> drawnText = new ArrayList<>();
    private final List<int[]> drawnTextPositions = new ArrayList<>();
    private int scissorDepth;

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this.client = client;
        this.vertexConsumers = vertexConsumers;
    }

    /** Stand-in addition: the text drawn through this context, in drawing order. */
    public List<String> drawnText() {
        return drawnText;
    }

    /**
     * Stand-in addition: where the first drawing of exactly this text began, in screen (GUI)
     * coordinates after the pose in force at the time; null when it was not drawn.
     */
    public int[] textAt(String text) {
        int index = drawnText.indexOf(text);
        return index < 0 ? null : drawnTextPositions.get(index).clone();
    }

    public int method_51421() {
        return this.client.method_22683().method_4486();
    }

    public int method_51443() {
        return this.client.method_22683().method_4502();
    }

    public class_4587 method_51448() {
        return this.matrices;
    }

    public void method_51452() {
        this.vertexConsumers.method_22993();
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        this.scissorDepth++;
    }

    public void method_44380() {
        if (this.scissorDepth <= 0) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        this.scissorDepth--;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_49601(int x, int y, int width, int height, int color) {
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        this.drawnText.add(text);
        Vector3f at = this.matrices.method_23760().method_23761().transformPosition(x, y, 0.0F, new Vector3f());
        this.drawnTextPositions.add(new int[] {Math.round(at.x()), Math.round(at.y())});
        return x + textRenderer.method_1727(text) + (shadow ? 1 : 0);
    }

    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        StringBuilder builder = new StringBuilder();
        text.accept(codePoint -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return this.method_51433(textRenderer, builder.toString(), x, y, color, shadow);
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void method_25298(int x, int y, int z, int width, int height, class_1058 sprite) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) {
    }

    public void method_51446(class_327 textRenderer, class_1799 stack, int x, int y) {
    }
}
