package net.lorvifen.tacznpcfire;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An NPC's pose bindings with every context's inheritance chain already resolved, so the tick
 * does not walk the chain again. Immutable; resolve hands out copies.
 */
final class RuntimePoseBindings {
    static final RuntimePoseBindings DEFAULTS = of(TaczNpcPoseBindingSet.defaults());

    private final Map<String, TaczNpcPoseBindingSet.Binding> resolved;

    private RuntimePoseBindings(Map<String, TaczNpcPoseBindingSet.Binding> resolved) {
        this.resolved = resolved;
    }

    static RuntimePoseBindings of(TaczNpcPoseBindingSet bindings) {
        TaczNpcPoseBindingSet source = bindings == null ? TaczNpcPoseBindingSet.defaults() : bindings.copy();
        Map<String, TaczNpcPoseBindingSet.Binding> resolved = new LinkedHashMap<>();
        for (String context : TaczNpcPoseBindingSet.CONTEXTS) {
            resolved.put(context, source.resolve(context));
        }
        return new RuntimePoseBindings(resolved);
    }

    /**
     * An unknown context gets the TaCZ builtin, as an unresolvable chain does.
     */
    TaczNpcPoseBindingSet.Binding resolve(String context) {
        TaczNpcPoseBindingSet.Binding binding = resolved.get(context);
        return binding == null
                ? TaczNpcPoseBindingSet.Binding.builtin(TaczNpcPoseBindingSet.BUILTIN_TACZ)
                : binding.copy();
    }
}
