/*
 * Carries the arguments of one class_922 rendering call for a class_1309 entity to bus listeners,
 * split into Pre and Post subtypes that differ only in their type. The values are fixed at
 * construction and exposed through getters. The entity itself goes to the LivingEvent superclass.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_922;

public class RenderLivingEvent<T extends class_1309, M extends class_583<T>> extends LivingEvent {
    private final class_922<T, M> renderer;
    private final class_4587 pose;
    private final class_4597 buffers;
    private final float partial;
    private final int light;

    /**
     * Parameter order differs from field order: partialTick comes before pose and buffers, so
     * callers must pass the tick value third.
     */
    public RenderLivingEvent(T entity, class_922<T, M> renderer, float partialTick, class_4587 pose, class_4597 buffers, int light) {
        super(entity);
        this.renderer = renderer;
        this.partial = partialTick;
        this.pose = pose;
        this.buffers = buffers;
        this.light = light;
    }

    public class_922<T, M> getRenderer() {
        return renderer;
    }

    public class_4587 getPoseStack() {
        return pose;
    }

    public class_4597 getMultiBufferSource() {
        return buffers;
    }

    public float getPartialTick() {
        return partial;
    }

    public int getPackedLight() {
        return light;
    }

    /**
     * Listeners subscribed to RenderLivingEvent itself receive both Pre and Post, because
     * WarfareEventBus matches bindings by assignability.
     */
    public static final class Pre<T extends class_1309, M extends class_583<T>> extends RenderLivingEvent<T,M> {
        public Pre(T entity, class_922<T,M> renderer, float partialTick, class_4587 pose, class_4597 buffers, int light) {
            super(entity,renderer,partialTick,pose,buffers,light);
        }
    }

    public static final class Post<T extends class_1309, M extends class_583<T>> extends RenderLivingEvent<T,M> {
        public Post(T entity, class_922<T,M> renderer, float partialTick, class_4587 pose, class_4597 buffers, int light) {
            super(entity,renderer,partialTick,pose,buffers,light);
        }
    }
}
