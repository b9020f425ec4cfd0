/*
 * Resolves Steve- or Alex-style entity IDs from skin model types or display model IDs, and checks
 * which raw model IDs are accepted. Skin types are normalized by TaczNpcFirePolicySnapshot before
 * comparison.
 */
package net.lorvifen.tacznpcfire;

import java.util.Locale;

/** Maps CustomNPCs skin model types and display model IDs to base entity IDs. */
public final class CustomNpcPlayerModelProfile {
    public static final String STEVE_ENTITY_ID = "customnpcs:customnpc";
    public static final String ALEX_ENTITY_ID = "customnpcs:customnpcalex";

    private CustomNpcPlayerModelProfile() {
    }

    public static String runtimeDisplayModelId(String skinModelType) {
        // Any type that does not normalize to alex returns null rather than the Steve ID.
        return "alex".equals(TaczNpcFirePolicySnapshot.normalizeSkinModelType(skinModelType))
                ? ALEX_ENTITY_ID
                : null;
    }

    public static String previewEntityId(String skinModelType) {
        return "alex".equals(TaczNpcFirePolicySnapshot.normalizeSkinModelType(skinModelType))
                ? ALEX_ENTITY_ID
                : STEVE_ENTITY_ID;
    }

    public static String previewEntityIdFromDisplayModel(String displayModelId) {
        // Null becomes empty and falls through to the Steve ID; matching ignores case and
        // surrounding spaces, so " Foo:CustomNpcAlex " gives the Alex ID.
        final String normalized = (displayModelId == null ? "" : displayModelId.trim())
                .toLowerCase(Locale.ROOT);
        final boolean alex = normalized.equals(ALEX_ENTITY_ID)
                || normalized.equals("customnpcalex")
                || normalized.endsWith(":customnpcalex");
        return alex ? ALEX_ENTITY_ID : STEVE_ENTITY_ID;
    }

    static boolean isSupportedEntityId(String rawModel) {
        // Null and blank count as supported; the classic IDs are accepted here though no preview
        // method returns them.
        if (rawModel == null) {
            return true;
        }
        final String model = rawModel.trim().toLowerCase(Locale.ROOT);
        return model.isBlank()
                || model.equals(STEVE_ENTITY_ID)
                || model.equals(ALEX_ENTITY_ID)
                || model.equals("customnpcs:customnpcclassic")
                || model.equals("customnpc")
                || model.equals("customnpcalex")
                || model.equals("customnpcclassic");
    }
}
