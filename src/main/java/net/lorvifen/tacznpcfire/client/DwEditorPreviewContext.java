/*
 * Marks, for each thread separately, which entity is being drawn as an editor preview. `end`
 * clears the mark only for the same entity, and `active` is false for null.
 */
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_1309;

public final class DwEditorPreviewContext {
    private static final ThreadLocal<class_1309> ENTITY = new ThreadLocal<>();

    private DwEditorPreviewContext() {
    }

    static void begin(class_1309 entity) {
        ENTITY.set(entity);
    }

    static void end(class_1309 entity) {
        if (ENTITY.get() == entity) {
            ENTITY.remove();
        }
    }

    public static boolean active(class_1309 entity) {
        return entity != null && ENTITY.get() == entity;
    }
}
