/*
 * Tracks a password field's shown text and whether it holds an unsaved edit, so only changes get
 * sent; null input counts as empty.
 */
package net.lorvifen.tacznpcfire.client;

final class BoobyTrapPasswordEditorState {
    private String visibleValue;
    private boolean dirty;

    BoobyTrapPasswordEditorState(String initialChange) {
        this.visibleValue = clean(initialChange);
        // A non-empty starting value counts as pending, so it is still sent until acceptSaved
        // runs.
        this.dirty = !visibleValue.isEmpty();
    }

    String visibleValue() {
        return visibleValue;
    }

    boolean dirty() {
        return dirty;
    }

    String outgoingChange() {
        // Gives empty when nothing is pending, such as after acceptSaved.
        return dirty ? visibleValue : "";
    }

    void edit(String value) {
        this.visibleValue = clean(value);
        this.dirty = true;
    }

    void captureVisible(String value) {
        String clean = clean(value);
        // Reading back an unchanged value leaves dirty as it was.
        if (!clean.equals(visibleValue)) {
            edit(clean);
        }
    }

    void acceptSaved() {
        dirty = false;
    }

    void resetForPolicyChange() {
        visibleValue = "";
        dirty = false;
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
