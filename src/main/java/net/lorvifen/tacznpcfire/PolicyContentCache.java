/*
 * Memoizes parsed policy text so parsing reruns only when the source text changes. Lists are
 * cached per key, and a single pose binding set is cached on its own. Null text is treated as
 * empty text.
 */
package net.lorvifen.tacznpcfire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class PolicyContentCache {
    private final Map<String, Entry> entries = new HashMap<>();
    private String poseText;
    private TaczNpcPoseBindingSet pose;

    List<String> list(String key, String text, Function<String, List<String>> parser) {
        String raw = text == null ? "" : text;
        Entry entry = entries.get(key);
        if (entry == null || !entry.text.equals(raw)) {
            // List.copyOf stores an unmodifiable snapshot of the parser's result, and it throws if
            // that result holds a null element.
            entry = new Entry(raw, List.copyOf(parser.apply(raw)));
            entries.put(key, entry);
        }
        return entry.values;
    }

    TaczNpcPoseBindingSet pose(String text) {
        String raw = text == null ? "" : text;
        if (pose == null || !raw.equals(poseText)) {
            pose = TaczNpcPoseBindingSet.fromJson(raw);
            poseText = raw;
        }
        return pose.copy();
    }

    private record Entry(String text, List<String> values) {
    }
}
