package net.lorvifen.tacznpcfire.client;

/// Pure guardrails for optional CustomNPC preview integration.
public final class CustomNpcPreviewSafety {
    private CustomNpcPreviewSafety() {
    }

    /// True only when both objects exist and the preview is a different instance
    /// from the source.
    public static boolean isDetached(Object source, Object preview) {
        // Compares by reference, so an equal but separate object counts as detached.
        return source != null && preview != null && source != preview;
    }
}
