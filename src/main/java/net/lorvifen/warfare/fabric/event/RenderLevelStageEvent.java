/*
 * World-render event that pairs a Stage with Fabric's WorldRenderContext. The frustum, pose stack,
 * camera and tick counter are read from the context on each call rather than copied.
 */
package net.lorvifen.warfare.fabric.event;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_9779;

public final class RenderLevelStageEvent extends Event {
    private final WorldRenderContext context;
    private final Stage stage;

    public RenderLevelStageEvent(WorldRenderContext context, Stage stage) {
        this.context = context;
        this.stage = stage;
    }

    public class_4604 getFrustum() {
        return context.frustum();
    }

    public Stage getStage() {
        return stage;
    }

    public class_4587 getPoseStack() {
        return context.matrixStack();
    }

    public class_4184 getCamera() {
        return context.camera();
    }

    /**
     * Returns the class_9779 tick counter object itself, not a numeric partial-tick value.
     */
    public class_9779 getPartialTick() {
        return context.tickCounter();
    }

    /**
     * The declaration order differs from the firing order: WarfareClientHooks posts
     * AFTER_ENTITIES, then AFTER_TRANSLUCENT_BLOCKS, then AFTER_PARTICLES and AFTER_LEVEL together
     * at Fabric's last render stage.
     */
    public enum Stage {
        AFTER_TRANSLUCENT_BLOCKS,
        AFTER_PARTICLES,
        AFTER_LEVEL,
        AFTER_ENTITIES
    }
}
