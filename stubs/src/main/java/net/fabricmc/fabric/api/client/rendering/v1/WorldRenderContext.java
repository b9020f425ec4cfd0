// Stand-in for Fabric API: WorldRenderContext, what a world render stage may draw with.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_9779;

public interface WorldRenderContext {
    class_4184 camera();

    class_4604 frustum();

    class_4587 matrixStack();

    class_9779 tickCounter();
}
