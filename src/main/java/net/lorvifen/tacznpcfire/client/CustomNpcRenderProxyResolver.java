/*
 * Maps proxy entities used for rendering back to the entities they stand for, so render code can
 * read the real source entity. Keys and values are both weak, so an entry never keeps either
 * entity alive.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.class_1309;

public final class CustomNpcRenderProxyResolver {
    private static final WeakHashMap<class_1309, WeakReference<class_1309>> SOURCES =
            new WeakHashMap<>();

    private CustomNpcRenderProxyResolver() {
    }

    /**
     * Null arguments and self-mapping are ignored. A second call for the same proxy replaces its
     * source.
     */
    public static synchronized void register(class_1309 source, class_1309 proxy) {
        if (source == null || proxy == null || source == proxy) {
            return;
        }
        SOURCES.put(proxy, new WeakReference<>(source));
    }

    public static synchronized class_1309 sourceOrSelf(class_1309 renderedEntity) {
        if (renderedEntity == null) {
            return null;
        }
        WeakReference<class_1309> reference = SOURCES.get(renderedEntity);
        class_1309 source = reference == null ? null : reference.get();
        // Drops an entry whose source has been collected, and the caller then gets the rendered
        // entity itself.
        if (source == null && reference != null) {
            SOURCES.remove(renderedEntity);
        }
        return source != null ? source : renderedEntity;
    }
}
