// Stand-in for Minecraft (intermediary names): EntityRenderDispatcher (class_898), which holds
// the camera rotation that name tags and markers face and renders each living entity with the
// renderer registered for its type (a plain biped with the player model when none is).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;

public class class_898 {
    private final Quaternionf rotation = new Quaternionf();
    private final Map<class_1299<?>, class_922<?, ?>> renderers = new HashMap<>();
    private final class_922<class_1309, class_591<class_1309>> biped =
            new class_922<>(new class_591<>(class_591.standInRoot(), false)) { };
    private final class_759 heldItemRenderer = new class_759();

    /** Stand-in addition: the renderer drawn for entities of the type (the game's and mods' registrations). */
    public void register(class_1299<?> type, class_922<?, ?> renderer) {
        this.renderers.put(type, renderer);
    }

    /** Stand-in addition: the renderer entities of the type are drawn with. */
    public class_922<?, ?> renderer(class_1299<?> type) {
        return this.renderers.getOrDefault(type, this.biped);
    }

    /** Stand-in addition: the held-item renderer entity renderers draw held items with (the game hands it to them). */
    public class_759 heldItemRenderer() {
        return this.heldItemRenderer;
    }

    /** render: the entity's renderer renders it at the given place, relative to the camera. */
    @SuppressWarnings("unchecked")
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
                                                   class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (!(entity instanceof class_1309 living)) {
            return;
        }
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        ((class_922<class_1309, ?>) this.renderer(entity.method_5864()))
                .method_4054(living, yaw, tickDelta, matrices, vertexConsumers, light);
        matrices.method_22909();
    }

    public Quaternionf method_24197() {
        return this.rotation;
    }
}
