/*
 * Chooses between a drawn UI style and a textured one. A preview style set through setPreview
 * overrides the configured value until clearPreview is called. Config strings are normalised, and
 * anything not recognised as drawing falls back to TEXTURE, as does a failed config read.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.Locale;

import net.lorvifen.tacznpcfire.TaczNpcFireConfig;

enum TaczNpcFireUiRenderStyle {
    DRAWING("drawing"),
    TEXTURE("texture");

    private final String serializedName;
    /**
     * Shared, non-volatile static state for the whole client; null means "use the config".
     */
    private static TaczNpcFireUiRenderStyle previewStyle;

    TaczNpcFireUiRenderStyle(String serializedName) {
        this.serializedName = serializedName;
    }

    String serializedName() {
        return serializedName;
    }

    boolean texture() {
        return this == TEXTURE;
    }

    /**
     * Toggles between the two constants, so calling it twice returns the original style.
     */
    TaczNpcFireUiRenderStyle next() {
        return this == DRAWING ? TEXTURE : DRAWING;
    }

    static TaczNpcFireUiRenderStyle current() {
        TaczNpcFireUiRenderStyle preview = previewStyle;
        if (preview != null) {
            return preview;
        }
        try {
            return from(TaczNpcFireConfig.CLIENT_UI_RENDER_STYLE.get());
        } catch (RuntimeException ignored) {
            return TEXTURE;
        }
    }

    static void setPreview(TaczNpcFireUiRenderStyle style) {
        previewStyle = style;
    }

    static void clearPreview() {
        previewStyle = null;
    }

    static TaczNpcFireUiRenderStyle from(String value) {
        // Null becomes an empty string; trimming, lower-casing and mapping '-' and ' ' to '_'
        // makes "  Flat " become "flat", which yields DRAWING.
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case "drawing", "draw", "flat" -> DRAWING;
            default -> TEXTURE;
        };
    }
}
