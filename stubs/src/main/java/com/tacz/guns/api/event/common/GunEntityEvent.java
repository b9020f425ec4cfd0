// Stand-in for TaCZ (com.tacz.guns): the stand-in's own base of the gun fire, shoot and reload
// events: the entity, its gun stack and the logical side the event is posted on.
package com.tacz.guns.api.event.common;

import cn.sh1rocu.tacz.api.LogicalSide;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public abstract class GunEntityEvent {
    protected final class_1309 entity;
    private final class_1799 gunItemStack;
    private final LogicalSide logicalSide;

    protected GunEntityEvent(class_1309 entity, class_1799 gunItemStack, LogicalSide logicalSide) {
        this.entity = entity;
        this.gunItemStack = gunItemStack;
        this.logicalSide = logicalSide;
    }

    public class_1799 getGunItemStack() {
        return gunItemStack;
    }

    public LogicalSide getLogicalSide() {
        return logicalSide;
    }
}
