/*
 * Target-change event for a living entity: listeners may replace the proposed target while the
 * original target stays readable.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1309;

public final class LivingChangeTargetEvent extends LivingEvent {
    private class_1309 target;
    private final class_1309 originalTarget;

    /**
     * Both fields start equal; only target can change afterward, through setNewAboutToBeSetTarget.
     */
    public LivingChangeTargetEvent(class_1309 entity, class_1309 target) {
        super(entity);
        this.target = target;
        this.originalTarget = target;
    }

    public class_1309 getOriginalAboutToBeSetTarget() {
        return originalTarget;
    }

    /**
     * Returns the same fixed label every time.
     */
    public String getTargetType() {
        return "MOB_TARGET";
    }

    public class_1309 getNewAboutToBeSetTarget() {
        return target;
    }

    public void setNewAboutToBeSetTarget(class_1309 target) {
        this.target = target;
    }
}
