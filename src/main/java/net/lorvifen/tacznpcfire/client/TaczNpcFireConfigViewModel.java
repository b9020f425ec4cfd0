/*
 * Keeps one mutable draft policy whose object identity never changes: acknowledgements,
 * replacements and imports copy values into it instead of swapping it out. Every incoming policy
 * goes through normalizedCopy. Change tracking compares a clamped signature of the draft with one
 * recorded at construction or on acknowledgement.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.function.UnaryOperator;

import net.lorvifen.tacznpcfire.TaczNpcFirePolicyCodec;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireProfileCodec;

/**
 * Holds the Config page draft policy, tracks whether it differs from the last saved one,
 * and handles save clamping and full-profile JSON import and export.
 */
final class TaczNpcFireConfigViewModel {
    private final UnaryOperator<TaczNpcFirePolicySnapshot> uiNormalizer;
    private final TaczNpcFirePolicySnapshot draft;
    private String savedSignature;

    TaczNpcFireConfigViewModel(
            TaczNpcFirePolicySnapshot initialPolicy,
            UnaryOperator<TaczNpcFirePolicySnapshot> uiNormalizer
    ) {
        // A null normalizer means policies pass through unnormalized.
        this.uiNormalizer = uiNormalizer == null ? UnaryOperator.identity() : uiNormalizer;
        this.draft = normalizedCopy(initialPolicy);
        this.savedSignature = signature(draft);
    }

    TaczNpcFirePolicySnapshot draft() {
        return draft;
    }

    TaczNpcFirePolicySnapshot snapshotForSave() {
        TaczNpcFirePolicySnapshot wire = normalizedCopy(draft);
        // Only this copy is clamped, so out-of-range draft values stay in place for further
        // editing.
        wire.clamp();
        return wire;
    }

    boolean hasUnsavedChanges(boolean externalSelectionChanged) {
        // The signature clamps a copy, so draft values that clamp to the saved ones count as
        // unchanged; the external flag forces true.
        return externalSelectionChanged || !signature(draft).equals(savedSignature);
    }

    void acceptSaved(TaczNpcFirePolicySnapshot acknowledged) {
        TaczNpcFirePolicySnapshot accepted = normalizedCopy(acknowledged);
        accepted.clamp();
        TaczNpcFirePolicyCodec.copyInto(accepted, draft);
        // The baseline becomes the acknowledged policy, so a draft that matches it reports no
        // unsaved changes.
        savedSignature = signature(accepted);
    }

    void replaceDraft(TaczNpcFirePolicySnapshot replacement) {
        TaczNpcFirePolicySnapshot wire = normalizedCopy(replacement);
        wire.clamp();
        // savedSignature is left untouched, so a replaced or imported draft counts as unsaved
        // until it is acknowledged.
        TaczNpcFirePolicyCodec.copyInto(wire, draft);
    }

    boolean isFullProfile(String json) {
        return TaczNpcFireProfileCodec.isFullProfile(json);
    }

    void importFullProfile(String rawJson) {
        replaceDraft(TaczNpcFireProfileCodec.fromJson(rawJson));
    }

    String exportFullProfile() {
        // The export is normalized but not clamped.
        return TaczNpcFireProfileCodec.toJson(normalizedCopy(draft));
    }

    private TaczNpcFirePolicySnapshot normalizedCopy(TaczNpcFirePolicySnapshot source) {
        TaczNpcFirePolicySnapshot safeSource =
                source == null ? TaczNpcFirePolicySnapshot.defaults() : source;
        TaczNpcFirePolicySnapshot copy = TaczNpcFirePolicyCodec.copy(safeSource);
        TaczNpcFirePolicySnapshot normalized = uiNormalizer.apply(copy);
        // A null source falls back to defaults, and a normalizer that returns null falls back to
        // the unnormalized copy.
        return normalized == null ? copy : normalized;
    }

    private String signature(TaczNpcFirePolicySnapshot source) {
        TaczNpcFirePolicySnapshot copy = normalizedCopy(source);
        copy.clamp();
        return TaczNpcFirePolicyCodec.signature(copy);
    }
}
