/*
 * Wraps one GuiGraphics so that drawing calls made on it reach another GuiGraphics, with every
 * text call shown here passing false as its last flag. The wrapper is built from a first target
 * and can be re-pointed with bind, so one instance can serve many targets; the pose stack,
 * m_280262_ and both rectangle calls go to whatever target is bound at call time.
 */
package net.lorvifen.tacznpcfire.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Forwards drawing to a bound target, always drawing text without a drop shadow.
 */
final class DwEditorNoShadowGraphics extends GuiGraphics {
    /**
     * Not final so that bind can swap it; every forwarding method reads it at call time.
     */
    private GuiGraphics target;

    DwEditorNoShadowGraphics(GuiGraphics target) {
        // Later binds do not rebuild this superclass state, so inherited, non-overridden methods
        // keep using it.
        super(Minecraft.m_91087_(), target.m_280091_());
        this.target = target;
    }

    /**
     * Returns this wrapper as a GuiGraphics, so a caller can bind and pass it on in one
     * expression.
     */
    GuiGraphics bind(GuiGraphics target) {
        this.target = target;
        return this;
    }

    @Override
    public PoseStack m_280168_() {
        return this.target.m_280168_();
    }

    @Override
    public void m_280262_() {
        this.target.m_280262_();
    }

    /**
     * Goes straight to the target's six-argument call rather than through this class's override.
     */
    public int m_280488_(Font font, String s, int x, int y, int color) {
        return this.target.m_280056_(font, s, x, y, color, false);
    }

    /**
     * The incoming shadow value is ignored; false is passed instead.
     */
    @Override
    public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) {
        return this.target.m_280056_(font, s, x, y, color, false);
    }

    public int m_280648_(Font font, FormattedCharSequence sequence, int x, int y, int color) {
        return this.target.m_280649_(font, sequence, x, y, color, false);
    }

    @Override
    public int m_280649_(Font font, FormattedCharSequence sequence, int x, int y, int color, boolean shadow) {
        return this.target.m_280649_(font, sequence, x, y, color, false);
    }

    public int m_280430_(Font font, Component component, int x, int y, int color) {
        return this.target.m_280614_(font, component, x, y, color, false);
    }

    @Override
    public int m_280614_(Font font, Component component, int x, int y, int color, boolean shadow) {
        return this.target.m_280614_(font, component, x, y, color, false);
    }

    /**
     * Corners and colour pass through unchanged.
     */
    @Override
    public void m_280509_(int x0, int y0, int x1, int y1, int color) {
        this.target.m_280509_(x0, y0, x1, y1, color);
    }

    @Override
    public void m_285944_(RenderType layer, int x0, int y0, int x1, int y1, int color) {
        this.target.m_285944_(layer, x0, y0, x1, y1, color);
    }
}
