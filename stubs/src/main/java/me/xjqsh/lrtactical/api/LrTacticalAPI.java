// Stand-in for LR Tactical (me.xjqsh.lrtactical): LrTacticalAPI, the loaded throwables by id, and
// the throwable a stack of the throwable item stands for (named by its custom data's "ThrowableId").
package me.xjqsh.lrtactical.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import me.xjqsh.lrtactical.LrTactical;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class LrTacticalAPI {
    private static final Map<class_2960, ThrowableIndex> THROWABLES = new LinkedHashMap<>();

    private LrTacticalAPI() {
    }

    public static synchronized void register(ThrowableIndex index) {
        THROWABLES.put(index.getId(), index);
    }

    public static synchronized Collection<ThrowableIndex> getThrowableIndexes() {
        return Collections.unmodifiableCollection(THROWABLES.values());
    }

    /** Empty for another item, a stack without a ThrowableId, or an id no throwable has. */
    public static synchronized Optional<ThrowableIndex> getThrowableIndex(class_1799 stack) {
        if (stack == null || stack.method_7960() || stack.method_7909() != LrTactical.THROWABLE) {
            return Optional.empty();
        }
        String id = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461().method_10558("ThrowableId");
        class_2960 key = class_2960.method_12829(id);
        return Optional.ofNullable(key == null ? null : THROWABLES.get(key));
    }
}
