/*
 * Draws a live vehicle entity as a top-down preview inside a clipped GUI viewport, and works out
 * vehicle-local seat coordinates for the crew seat map. render clips to the projection's viewport,
 * pushes a scaled and tilted pose and draws the entity. Its finally block then undoes only the
 * steps that took effect. resolveSeatPoints starts from the snapshot's static seat coordinates and
 * replaces each one with a position computed through reflective calls on the entity. Reflective
 * lookups are resolved once and cached in static fields, a method that throws is nulled so it is
 * skipped afterwards, and each kind of failure is logged at most once.
 */
package net.lorvifen.tacznpcfire.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleSeatSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleRuntimeAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaternionf;
import org.joml.Vector4d;

final class SuperbVehiclePreviewRenderer {
    private static final int FULL_BRIGHT = 15728880;

    private static boolean renderFailureWarned;
    /**
     * Each *Resolved flag makes its lookup run only once. The Method and Field slots beside it
     * stay null when the lookup failed or a later call threw.
     */
    private static boolean guiTimestampResolved;
    private static Method guiTimestampMethod;
    private static boolean lightingResolved;
    private static Method inventoryLightingMethod;
    private static Method itemLightingMethod;
    private static boolean seatTransformResolved;
    private static Method vehicleSeatMethod;
    private static Method seatPositionMethod;
    private static Field seatTransformField;
    private static Method vehicleTransformMethod;
    private static Method transformPositionMethod;
    private static boolean seatTransformFailureWarned;

    private SuperbVehiclePreviewRenderer() {
    }

    /**
     * Returns false without drawing when no level is loaded, the id resolves to no entity, the
     * entity is not alive, or any step throws. It returns true only after the draw and the final
     * graphics call complete.
     */
    static boolean render(GuiGraphics graphics,
                          int vehicleEntityId,
                          SuperbVehicleCrewUiLayout.Projection projection,
                          float partialTick,
                          double guiScale) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return false;
        }
        Entity entity = minecraft.f_91073_.m_6815_(vehicleEntityId);
        if (entity == null || !entity.m_6084_()) {
            return false;
        }

        SuperbVehicleCrewUiLayout.Bounds viewport = projection.viewport();
        // Viewport bounds are multiplied by guiScale and rounded outward so partial pixels stay
        // inside the clip. For example, x 10.3 and right 50.7 at scale 2 give left 20 and right
        // 102.
        int left = (int) Math.floor(viewport.x() * guiScale);
        int top = (int) Math.floor(viewport.y() * guiScale);
        int right = (int) Math.ceil(viewport.right() * guiScale);
        int bottom = (int) Math.ceil(viewport.bottom() * guiScale);
        PoseStack stack = graphics.m_280168_();
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        // If an earlier step throws, these flags stay false, so finally neither pops the pose nor
        // removes the clip.
        boolean scissorApplied = false;
        boolean poseApplied = false;
        try {
            markSuperbWarfareGuiRender();
            // Inventory-style lighting is used only for this draw; finally switches back to the 3D
            // item setup after the pose and clip are undone.
            setupLighting(true);
            graphics.m_280588_(left, top, right, bottom);
            scissorApplied = true;
            stack.m_85836_();
            poseApplied = true;
            stack.m_85837_(projection.renderOriginX(), projection.renderOriginY(), 120.0D);

            // Top-down view: scale to GUI pixels and tilt the vehicle so its Y axis faces the viewer
            float pixelsPerBlock = (float) projection.pixelsPerBlock();
            // The negative Y and Z factors mirror those axes before the quarter-turn about X.
            stack.m_85841_(pixelsPerBlock, -pixelsPerBlock, -pixelsPerBlock);
            stack.m_252781_(new Quaternionf().rotationX(-(float) Math.PI / 2.0F));
            // This dispatcher flag is false only while the draw runs; finally sets it back to true
            // even if the draw throws.
            dispatcher.m_114468_(false);
            // The entity is drawn at the pose origin, so its world position plays no part in where
            // it appears; placement comes from the translate and scale above.
            dispatcher.m_114384_(entity, 0.0D, 0.0D, 0.0D, 0.0F, partialTick,
                    stack, graphics.m_280091_(), FULL_BRIGHT);
            graphics.m_280262_();
            return true;
        } catch (LinkageError | RuntimeException ex) {
            warnRenderFailureOnce(ex);
            return false;
        } finally {
            dispatcher.m_114468_(true);
            if (poseApplied) {
                stack.m_85849_();
            }
            if (scissorApplied) {
                graphics.m_280618_();
            }
            setupLighting(false);
        }
    }

    /**
     * Returns the snapshot's static points when there is no level, no live entity or no seat
     * reflection. Otherwise it returns one point per snapshot seat, in snapshot order, as an
     * unmodifiable copy.
     */
    static List<SuperbVehicleCrewUiLayout.SeatPoint> resolveSeatPoints(
            int vehicleEntityId,
            SuperbVehicleCrewSnapshot snapshot) {
        List<SuperbVehicleCrewUiLayout.SeatPoint> fallback = SuperbVehicleCrewUiLayout.snapshotSeatPoints(snapshot);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return fallback;
        }
        Entity entity = minecraft.f_91073_.m_6815_(vehicleEntityId);
        if (entity == null || !entity.m_6084_() || !resolveSeatTransformMethods(entity)) {
            return fallback;
        }
        List<SuperbVehicleCrewUiLayout.SeatPoint> resolved = new ArrayList<>();
        double yawRadians = Math.toRadians(entity.m_146908_());
        double cos = Math.cos(yawRadians);
        double sin = Math.sin(yawRadians);
        for (SuperbVehicleSeatSnapshot seat : snapshot.seats()) {
            SuperbVehicleCrewUiLayout.SeatPoint seatPoint = new SuperbVehicleCrewUiLayout.SeatPoint(
                    seat.seatIndex(), seat.localX(), seat.localY(), seat.localZ());
            try {
                Object seatPart = vehicleSeatMethod.invoke(entity, seat.seatIndex());
                // A null seat part keeps the snapshot point for that index.
                if (seatPart == null) {
                    resolved.add(seatPoint);
                    continue;
                }
                Vec3 localPosition = (Vec3) seatPositionMethod.invoke(seatPart);
                String transformName = (String) seatTransformField.get(seatPart);
                Matrix4d transform = (Matrix4d) vehicleTransformMethod.invoke(
                        entity, transformName == null ? "" : transformName);
                Vector4d world = (Vector4d) transformPositionMethod.invoke(
                        entity, transform,
                        SuperbVehicleRuntimeAccess.x(localPosition),
                        SuperbVehicleRuntimeAccess.y(localPosition),
                        SuperbVehicleRuntimeAccess.z(localPosition));
                // Rotate the world offset back by the vehicle yaw to get vehicle-local coordinates
                double dx = world.x - entity.m_20185_();
                double dz = world.z - entity.m_20189_();
                // This is the inverse yaw rotation. At yaw 90 degrees cos is 0 and sin is 1, so a
                // world offset of dx 0, dz 2 becomes localX 2, localZ 0.
                double localX = dx * cos + dz * sin;
                double localZ = dz * cos - dx * sin;
                double localY = world.y - entity.m_20186_();
                // A NaN or infinite result keeps the snapshot point.
                if (Double.isFinite(localX) && Double.isFinite(localY) && Double.isFinite(localZ)) {
                    seatPoint = new SuperbVehicleCrewUiLayout.SeatPoint(
                            seat.seatIndex(), localX, localY, localZ);
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
                warnSeatTransformFailureOnce(ex);
            }
            resolved.add(seatPoint);
        }
        return List.copyOf(resolved);
    }

    /**
     * Resolution runs once, against the class of the first entity passed in; later calls return
     * the cached outcome. getMethod and getField see only public members, inherited ones included.
     */
    private static boolean resolveSeatTransformMethods(Entity entity) {
        if (seatTransformResolved) {
            return vehicleSeatMethod != null;
        }
        seatTransformResolved = true;
        try {
            vehicleSeatMethod = entity.getClass().getMethod("getSeat", int.class);
            Class<?> seatType = vehicleSeatMethod.getReturnType();
            seatPositionMethod = seatType.getMethod("getPosition");
            seatTransformField = seatType.getField("transform");
            vehicleTransformMethod = entity.getClass().getMethod(
                    "getTransformFromString", String.class);
            transformPositionMethod = entity.getClass().getMethod(
                    "transformPosition", Matrix4d.class,
                    double.class, double.class, double.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            // Clearing vehicleSeatMethod alone marks the whole group unavailable, because that is
            // the field later calls test.
            vehicleSeatMethod = null;
            warnSeatTransformFailureOnce(ex);
            return false;
        }
    }

    /**
     * A missing class, a missing method or a throwing call nulls the hook, so it is skipped from
     * then on; none of these failures is logged.
     */
    private static void markSuperbWarfareGuiRender() {
        if (!guiTimestampResolved) {
            guiTimestampResolved = true;
            try {
                Class<?> renderHelper = Class.forName("com.atsuishio.superbwarfare.client.RenderHelper");
                guiTimestampMethod = renderHelper.getDeclaredMethod("markGuiRenderTimestamp");
                guiTimestampMethod.setAccessible(true);
            } catch (ReflectiveOperationException | LinkageError ex) {
                guiTimestampMethod = null;
            }
        }
        if (guiTimestampMethod == null) {
            return;
        }
        try {
            guiTimestampMethod.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            guiTimestampMethod = null;
        }
    }

    /**
     * A mode whose method throws is nulled and skipped afterwards, while the other mode keeps
     * working.
     */
    private static void setupLighting(boolean inventory) {
        resolveLighting();
        Method method = inventory ? inventoryLightingMethod : itemLightingMethod;
        if (method == null) {
            return;
        }
        try {
            method.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            if (inventory) {
                inventoryLightingMethod = null;
            } else {
                itemLightingMethod = null;
            }
        }
    }

    private static void resolveLighting() {
        if (lightingResolved) {
            return;
        }
        lightingResolved = true;
        try {
            // If either lookup fails, both modes are nulled, including one that was already found.
            Class<?> lightingClass = Class.forName("com.mojang.blaze3d.platform.Lighting");
            inventoryLightingMethod = findMethod(lightingClass, "setupForEntityInInventory", "m_166384_");
            itemLightingMethod = findMethod(lightingClass, "setupFor3DItems", "m_84931_");
        } catch (ReflectiveOperationException | LinkageError ex) {
            inventoryLightingMethod = null;
            itemLightingMethod = null;
        }
    }

    /**
     * If neither name exists, the second lookup's NoSuchMethodException reaches the caller.
     */
    private static Method findMethod(Class<?> owner, String name, String fallback)
            throws NoSuchMethodException {
        try {
            return owner.getDeclaredMethod(name);
        } catch (NoSuchMethodException ignored) {
            return owner.getDeclaredMethod(fallback);
        }
    }

    /**
     * The flag is static, so this logs at most once however many renders fail.
     */
    private static void warnRenderFailureOnce(Throwable failure) {
        if (renderFailureWarned) {
            return;
        }
        renderFailureWarned = true;
        TaczNpcFireMod.warn("Vehicle seat-map preview disabled after render failure: "
                + failure.getClass().getSimpleName());
    }

    private static void warnSeatTransformFailureOnce(Throwable failure) {
        if (seatTransformFailureWarned) {
            return;
        }
        seatTransformFailureWarned = true;
        TaczNpcFireMod.warn("Vehicle seat-map fell back to static seat coordinates: "
                + failure.getClass().getSimpleName());
    }
}
