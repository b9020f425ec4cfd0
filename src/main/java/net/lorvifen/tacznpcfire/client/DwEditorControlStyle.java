/*
 * Static drawing helpers give the editor screens a shared control look: a top bar, a horizontal
 * scrollbar, titled panel sections, role-styled buttons, single-line labels and word wrapping. The
 * `draw` method picks a background by `Role` and then hands the text to `label`. When a label is
 * too wide and is hovered, `label` slides it sideways inside a scissor box. Four static fields
 * hold the scroll state for one label at a time. Every label call reads and updates them, so all
 * screens share that state.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

final class DwEditorControlStyle {
    /**
     * PAGE and ROW draw as selectable list rows. CHOICE draws an underline with a down arrow.
     * ACTION uses the skin button, or a plain fill and outline when the skin draws nothing.
     */
    enum Role { ACTION, PAGE, ROW, CHOICE }

    private DwEditorControlStyle() {
    }

    static void topbar(class_332 g, int width) {
        g.method_25294(0, 0, width, 50, -14670290);
        // The bar is filled 50 px tall across the full width, and a panel is inset 12 px on each
        // side inside it.
        TaczNpcFireUiTheme.drawPanel(g, 12, 8, width - 24, 36);
    }

    static void horizontalScrollbar(class_332 g, int x, int y, int width, int height, int thumbX, int thumbWidth, boolean dragging) {
        // The transform is pushed and popped in a finally block, so the rotation cannot leak into
        // later drawing even if `drawScrollbar` throws.
        g.method_51448().method_22903();
        try {
            g.method_51448().method_46416(x, y + height, 0.0F);
            // The vertical scrollbar drawer is reused. After a -90° rotation about the bottom-left
            // corner, its track length becomes `width` and its thickness `height`, so the thumb
            // offset is passed relative to `x`.
            g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-90.0F));
            TaczNpcFireUiTheme.drawScrollbar(g, 0, 0, height, width, thumbX - x, thumbWidth, dragging);
        } finally {
            g.method_51448().method_22909();
        }
    }

    static void panelSection(class_332 g, class_327 font, int x, int y, int w, int h, String title) {
        TaczNpcFireUiTheme.drawPanel(g, x, y, w, h);
        section(g, font, x, y, w, title);
    }

    static void draw(class_332 g, class_327 f, int x, int y, int w, int h, String label, Role role, boolean selected, boolean enabled, boolean hover) {
        // Disabled wins over selected: a disabled selected control still gets the disabled colour.
        int text = !enabled ? -9866112 : selected ? -5767312 : -1511688;
        int pad = role == Role.CHOICE ? 3 : 6;
        // The 12 px keeps CHOICE text clear of the arrow. For example, w=100 gives 100-6-12=82 for
        // CHOICE and 100-12=88 for other roles. Math.max keeps the width at least 1 for very
        // narrow controls.
        int textWidth = Math.max(1, w - pad * 2 - (role == Role.CHOICE ? 12 : 0));
        if (role == Role.PAGE || role == Role.ROW) {
            TaczNpcFireUiTheme.drawSelectableListRow(g, x, y, w, h, selected, hover && enabled);
        } else if (role == Role.CHOICE) {
            if (hover && enabled) {
                g.method_25294(x, y, x + w, y + h, 574322286);
            }
            g.method_25294(x, y + h - 1, x + w, y + h, -10391424);
            g.method_51433(f, "\u25be", x + w - 10, y + (h - 8) / 2, text, false);
        } else if (!TaczNpcFireUiSkinRenderer.drawButton(g, x, y, w, h, enabled, hover || selected)) {
            g.method_25294(x, y, x + w, y + h, !enabled ? -15263200 : hover ? -13613492 : -14997198);
            g.method_49601(x, y, w, h, !enabled ? -12827056 : -11377551);
        }
        // Only PAGE and ACTION labels are centred. Hover is passed only when enabled, so disabled
        // labels never scroll.
        label(g, f, label, x + pad, y, textWidth, h, role == Role.PAGE || role == Role.ACTION, hover && enabled, text);
    }

    /**
     * Only one label scrolls at a time. It is identified by its text plus x and y, so the same
     * text at another position restarts the timer.
     */
    private static String hoveredText = "";
    private static int hoveredX;
    private static int hoveredY;
    private static long hoverStarted;

    static void label(class_332 g, class_327 f, String value, int x, int y, int w, int h, boolean center, boolean hover, int color) {
        String text = value == null ? "" : value;
        int width = f.method_1727(text);
        int scrollX = 0;
        if (width > w && hover) {
            long now = System.currentTimeMillis();
            // When a different label starts overflowing under hover, the scroll clock restarts
            // from zero.
            if (!text.equals(hoveredText) || hoveredX != x || hoveredY != y) {
                hoveredText = text;
                hoveredX = x;
                hoveredY = y;
                hoverStarted = now;
            }
            long delay = 800L;
            long step = 35L;
            // The label waits 800 ms, then moves 1 px every 35 ms, and stops at its end. For
            // example, width 150 in a 100 px box hovered for 1500 ms gives (1500-800)/35=20 px.
            // The 50 px maximum is reached after 2550 ms and then holds.
            long local = Math.max(0L, now - hoverStarted - delay);
            scrollX = (int) Math.min(width - w, local / step);
        } else if (text.equals(hoveredText) && hoveredX == x && hoveredY == y) {
            hoveredText = "";
        }
        // Centring applies only when the text fits. Overflowing text starts left-aligned and is
        // then shifted left by `scrollX`.
        int left = x + (center && width <= w ? (w - width) / 2 : 0) - scrollX;
        if (width <= w) {
            g.method_51433(f, text, left, y + (h - 8) / 2, color, false);
            return;
        }
        // Scissor bounds are in screen space, so the box is mapped through the current pose's
        // scale (m00, m11) and translation (m30, m31), ignoring rotation. floor and ceil round the
        // box outward.
        Matrix4f matrix = g.method_51448().method_23760().method_23761();
        int left2 = (int) Math.floor(x * matrix.m00() + matrix.m30());
        int top2 = (int) Math.floor(y * matrix.m11() + matrix.m31());
        int right = (int) Math.ceil((x + w) * matrix.m00() + matrix.m30());
        int bottom = (int) Math.ceil((y + h) * matrix.m11() + matrix.m31());
        g.method_44379(left2, top2, right, bottom);
        try {
            g.method_51433(f, text, left, y + (h - 8) / 2, color, false);
        } finally {
            g.method_44380();
        }
    }

    /**
     * Code points are packed into lines greedily. When the next one would pass `width` (at least
     * 1), the line breaks at its last space and the partial word carries over. With no usable
     * space the line is cut mid-word. A newline always ends the line and is not kept. The result
     * always has at least one entry: an empty input yields [""].
     */
    static List<String> wrap(class_327 f, String value, int width) {
        List<String> out = new ArrayList<>();
        String text = value == null ? "" : value;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length();) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            String one = new String(Character.toChars(cp));
            if (cp == 10 || line.length() > 0 && f.method_1727(line.toString() + one) > Math.max(1, width)) {
                // A space at index 0 is not a break point. Example: with "ab cd" full and 'e'
                // overflowing, br=2, so "ab" is emitted, the space is dropped and "cd" carries
                // over to become "cde".
                int br = cp == 10 ? -1 : line.lastIndexOf(" ");
                if (br > 0) {
                    String tail = line.substring(br + 1);
                    out.add(line.substring(0, br));
                    line.setLength(0);
                    line.append(tail);
                } else {
                    out.add(line.toString());
                    line.setLength(0);
                }
            }
            if (cp != 10) {
                line.append(one);
            }
        }
        // Text after the last break is added. A trailing newline adds no empty last line, because
        // `out` is already non-empty.
        if (line.length() > 0 || out.isEmpty()) {
            out.add(line.toString());
        }
        return out;
    }

    static void section(class_332 g, class_327 f, int x, int y, int width, String title) {
        String label = title == null ? "" : title;
        g.method_51433(f, label, x + 8, y + 6, -7489537, false);
        // The divider starts 8 px after the title text ends and stops 8 px before the right edge.
        // It is skipped when no room is left.
        int left = x + 16 + f.method_1727(label);
        if (left < x + width - 8) {
            TaczNpcFireUiTheme.drawHorizontalDivider(g, left, y + 11, x + width - left - 8, 1, -11181710);
        }
    }
}
