/*
 * Mount or dismount event. The base entity is the rider and mount is the other entity. A single
 * flag sets the direction, so isMounting and isDismounting always return opposite values.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1297;
import net.minecraft.class_1937;

public final class EntityMountEvent extends EntityEvent {
    private final class_1297 mount;
    private final boolean mounting;

    public EntityMountEvent(class_1297 entity, class_1297 mount, boolean mounting) {
        super(entity);
        this.mount = mount;
        this.mounting = mounting;
    }

    public class_1297 getEntityBeingMounted() {
        return mount;
    }

    public class_1297 getEntityMounting() {
        return getEntity();
    }

    /**
     * Read from the rider on every call rather than stored, unlike the level in the join and leave
     * events.
     */
    public class_1937 getLevel() {
        return getEntity().method_37908();
    }

    public boolean isMounting() {
        return mounting;
    }

    public boolean isDismounting() {
        return !mounting;
    }
}
