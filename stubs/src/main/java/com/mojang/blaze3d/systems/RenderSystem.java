// Stand-in for Blaze3D (Minecraft's render system): RenderSystem, the render state a draw uses
// (shader, shader textures, shader colour, blending, culling). It only holds that state.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_5944;

public final class RenderSystem {
    private static final class_2960[] SHADER_TEXTURES = new class_2960[12];
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static Supplier<class_5944> shader;
    private static boolean blend;
    private static boolean cull = true;

    public static void setShaderTexture(int texture, class_2960 id) {
        SHADER_TEXTURES[texture] = id;
    }

    public static void setShader(Supplier<class_5944> program) {
        shader = program;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void enableBlend() {
        blend = true;
    }

    /**
     * Empty in this stub, whereas Minecraft's RenderSystem sets the standard alpha blend function
     * (source alpha over one minus source alpha) here.
     */
    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }
}
