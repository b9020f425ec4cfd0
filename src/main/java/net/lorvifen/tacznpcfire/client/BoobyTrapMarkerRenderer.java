/*
 * Keeps a short-lived client cache of booby trap markers and draws them in the world while the
 * client qualifies. tick runs on each call: it resets state when the level changes or the client
 * stops qualifying, sends a numbered marker request on a timer or after movement, and expires the
 * cache when its lease lapses. receive keeps a reply only if its number falls inside the window
 * that tick maintains and its dimension matches the current level. onRenderLevelStage then
 * outlines each anchor block and floats a label above each marker in range. It reaches buffer and
 * vector members through reflection, which switches off for good after the first failure.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.tacznpcfire.BoobyTrapMarkerSnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.warfare.fabric.event.RenderLevelStageEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Matrix4f;

final class BoobyTrapMarkerRenderer {
    /**
     * Ticks between periodic requests; with the 50-tick lease below, a cache is normally renewed
     * by later replies before it lapses.
     */
    static final int REQUEST_INTERVAL_TICKS = 20;
    static final int CACHE_LEASE_TICKS = 50;
    /**
     * Squared distance, so moving 8 blocks from the last request point forces an early request.
     */
    static final double MOVE_RESYNC_DISTANCE_SQ = 64.0D;
    /**
     * Squared limit, so markers whose primary block centre is more than 64 blocks from field_1724
     * are skipped.
     */
    private static final double MAX_RENDER_DISTANCE_SQ = 64.0D * 64.0D;
    private static final float OUTLINE_RED = 1.0F;
    private static final float OUTLINE_GREEN = 77.0F / 255.0F;
    private static final float OUTLINE_BLUE = 46.0F / 255.0F;
    private static final float OUTLINE_ALPHA = 0.92F;
    private static final int MARKER_COLOR = 0xFFFF4D2E;
    private static final String MARKER_TEXT = "!";

    /**
     * The level the cache belongs to; tick compares it by identity to detect a switch.
     */
    private static class_638 activeLevel;
    private static String cachedDimension = "";
    private static List<BoobyTrapMarkerSnapshot> cachedMarkers = List.of();
    private static long clientTicks;
    private static long nextRequestTick;
    private static long cacheExpiresAtTick;
    /**
     * latestRequestId counts sends, minimumValidRequestId is the lowest number receive will take
     * since the last reset, and acceptedRequestId is the newest reply taken, so stale or
     * out-of-order replies are dropped.
     */
    private static long latestRequestId;
    private static long minimumValidRequestId = 1L;
    private static long acceptedRequestId;
    /**
     * Position at the last request, meaningful only while hasRequestPosition is true.
     */
    private static double lastRequestX;
    private static double lastRequestY;
    private static double lastRequestZ;
    private static boolean hasRequestPosition;
    /**
     * Reflective handles resolved on first use and reused for every later frame.
     */
    private static Method bufferSourceMethod;
    private static Method getBufferMethod;
    private static Method endBatchTypeMethod;
    private static Method endBatchMethod;
    private static Field vecXField;
    private static Field vecYField;
    private static Field vecZField;
    /**
     * Nothing clears this flag, so once set, bufferSource and buffer return null and markers stop
     * drawing; the second flag limits the warning to one log line.
     */
    private static boolean renderBridgeFailed;
    private static boolean renderBridgeFailureLogged;

    private BoobyTrapMarkerRenderer() {
    }

    static void register() {
        // Subscribes the render handler to every stage; the handler filters stages itself.
        WarfarePlatform.EVENT_BUS.addListener(BoobyTrapMarkerRenderer::onRenderLevelStage);
    }

    static void tick(class_310 minecraft) {
        // The counter advances even while ineligible, so expiry and request timing share one
        // clock.
        clientTicks++;
        if (!eligible(minecraft)) {
            clearForInactiveClient();
            return;
        }

        class_638 level = minecraft.field_1687;
        boolean levelChanged = activeLevel != level;
        // A new level drops the cache and fences off every reply already in flight: with
        // latestRequestId at 5, minimumValidRequestId becomes 6, so a late reply numbered 5 is
        // rejected.
        if (levelChanged) {
            activeLevel = level;
            cachedDimension = "";
            cachedMarkers = List.of();
            cacheExpiresAtTick = 0L;
            hasRequestPosition = false;
            nextRequestTick = 0L;
            minimumValidRequestId = latestRequestId + 1L;
            acceptedRequestId = latestRequestId;
        }

        double x = minecraft.field_1724.method_23317();
        double y = minecraft.field_1724.method_23318();
        double z = minecraft.field_1724.method_23321();
        // With no previous request point the distance is taken as 0; a request is sent anyway
        // because hasRequestPosition is false.
        double movedDistanceSq = hasRequestPosition ? distanceSq(x, y, z, lastRequestX, lastRequestY, lastRequestZ)
                : 0.0D;
        // eligible is passed as true because ineligible clients have already returned above.
        if (shouldRequest(true, levelChanged, hasRequestPosition, clientTicks, nextRequestTick, movedDistanceSq)) {
            // The number is bumped before sending, so receive can check the reply against
            // latestRequestId.
            latestRequestId++;
            TaczNpcFireNetwork.requestBoobyTrapMarkers(latestRequestId);
            lastRequestX = x;
            lastRequestY = y;
            lastRequestZ = z;
            hasRequestPosition = true;
            nextRequestTick = clientTicks + REQUEST_INTERVAL_TICKS;
        }

        // A zero expiry means no lease. Otherwise the cache lasts through its expiry tick:
        // received at tick 100, it expires at 150 and is cleared at tick 151.
        if (cacheExpiresAtTick > 0L && clientTicks > cacheExpiresAtTick) {
            cachedDimension = "";
            cachedMarkers = List.of();
            cacheExpiresAtTick = 0L;
        }
    }

    /**
     * Takes a reply only if its number is at least minimumValidRequestId, not above
     * latestRequestId and not older than the last accepted one; a reply equal to the last accepted
     * one is allowed. A reply for another dimension still advances acceptedRequestId but empties
     * the cache. Stored markers are copied into an immutable list and leased for 50 ticks from
     * now.
     */
    static void receive(long requestId, String dimensionId, List<BoobyTrapMarkerSnapshot> markers) {
        class_310 minecraft = class_310.method_1551();
        if (!eligible(minecraft)
                || requestId < minimumValidRequestId
                || requestId < acceptedRequestId
                || requestId > latestRequestId) {
            return;
        }
        acceptedRequestId = requestId;
        String currentDimension = levelId(minecraft.field_1687);
        String cleanDimension = dimensionId == null ? "" : dimensionId;
        if (!currentDimension.equals(cleanDimension)) {
            cachedDimension = "";
            cachedMarkers = List.of();
            cacheExpiresAtTick = 0L;
            return;
        }
        cachedDimension = cleanDimension;
        cachedMarkers = markers == null ? List.of() : List.copyOf(markers);
        cacheExpiresAtTick = clientTicks + CACHE_LEASE_TICKS;
    }

    /**
     * Requests when eligible and any of these holds: a level change, no prior position, movement
     * of at least 8 blocks, or the timer tick reached. With nextTick 120 and 3 blocks moved (9.0
     * squared), tick 119 gives false and tick 120 gives true.
     */
    static boolean shouldRequest(
            boolean eligible,
            boolean levelChanged,
            boolean hasPosition,
            long tick,
            long nextTick,
            double movedDistanceSq
    ) {
        return eligible && (levelChanged || !hasPosition || movedDistanceSq >= MOVE_RESYNC_DISTANCE_SQ || tick >= nextTick);
    }

    /**
     * The label sits 1.35 above the highest Y among the primary and anchor positions, and null
     * anchors are skipped. Primary Y 64 with anchors at 64 and 66 yields 67.35.
     */
    static double markerHeight(List<Long> anchors, long primaryPos) {
        int maxY = unpackY(primaryPos);
        if (anchors != null) {
            for (Long anchor : anchors) {
                if (anchor != null) {
                    maxY = Math.max(maxY, unpackY(anchor));
                }
            }
        }
        return maxY + 1.35D;
    }

    static boolean isMarkerRenderStage(RenderLevelStageEvent.Stage stage) {
        // Only one stage passes, so markers draw once per frame.
        return stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
    }

    /**
     * Resets all state and moves the acceptance window past every number already sent, so no reply
     * in flight can refill the cache. The counter is bumped only when there was state to clear.
     */
    private static void clearForInactiveClient() {
        if (activeLevel != null || !cachedMarkers.isEmpty() || hasRequestPosition || cacheExpiresAtTick != 0L) {
            latestRequestId++;
        }
        minimumValidRequestId = latestRequestId + 1L;
        acceptedRequestId = latestRequestId;
        activeLevel = null;
        cachedDimension = "";
        cachedMarkers = List.of();
        cacheExpiresAtTick = 0L;
        nextRequestTick = 0L;
        hasRequestPosition = false;
    }

    /**
     * Draws in two passes. All anchor outlines go into the line buffer and are flushed by the
     * typed endBatch; then a label is drawn for each marker and flushed by the general endBatch.
     * Nothing draws unless the cache is non-empty, unexpired and tagged with the current level's
     * id.
     */
    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (!isMarkerRenderStage(event.getStage())) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        if (!eligible(minecraft)
                || cachedMarkers.isEmpty()
                || clientTicks > cacheExpiresAtTick
                || !cachedDimension.equals(levelId(minecraft.field_1687))) {
            return;
        }

        class_4587 poseStack = event.getPoseStack();
        class_243 camera = event.getCamera().method_19326();
        double cameraX = vecCoordinate(camera, 0);
        double cameraY = vecCoordinate(camera, 1);
        double cameraZ = vecCoordinate(camera, 2);
        // vecCoordinate returns NaN when reflection fails, and that case ends the frame here.
        if (!Double.isFinite(cameraX) || !Double.isFinite(cameraY) || !Double.isFinite(cameraZ)) {
            return;
        }
        class_4597.class_4598 buffers = bufferSource(minecraft);
        if (buffers == null) {
            return;
        }
        class_1921 lineType = class_1921.method_23594();
        class_4588 lines = buffer(buffers, lineType);
        if (lines == null) {
            return;
        }

        // Range is judged from the primary position only, so every anchor of an in-range marker is
        // outlined, however far that anchor lies.
        for (BoobyTrapMarkerSnapshot marker : cachedMarkers) {
            if (!withinRenderDistance(minecraft, marker.primaryPos())) {
                continue;
            }
            for (Long packed : marker.anchorPositions()) {
                if (packed != null) {
                    renderOutline(minecraft, event, poseStack, lines, cameraX, cameraY, cameraZ, packed);
                }
            }
        }
        endBatch(buffers, lineType);

        for (BoobyTrapMarkerSnapshot marker : cachedMarkers) {
            if (withinRenderDistance(minecraft, marker.primaryPos())) {
                renderMarker(minecraft, poseStack, buffers, cameraX, cameraY, cameraZ, marker);
            }
        }
        endBatch(buffers);
    }

    /**
     * Outlines one anchor block. It skips the block when method_8477 is false, when method_26215
     * is true, when both candidate shapes are empty, or when the frustum rejects the block's cell.
     */
    private static void renderOutline(
            class_310 minecraft,
            RenderLevelStageEvent event,
            class_4587 poseStack,
            class_4588 lines,
            double cameraX,
            double cameraY,
            double cameraZ,
            long packed
    ) {
        int x = unpackX(packed);
        int y = unpackY(packed);
        int z = unpackZ(packed);
        class_2338 pos = new class_2338(x, y, z);
        if (!minecraft.field_1687.method_8477(pos)) {
            return;
        }
        class_2680 state = minecraft.field_1687.method_8320(pos);
        if (state.method_26215()) {
            return;
        }

        class_265 outlineShape = state.method_26218(minecraft.field_1687, pos);
        if (shapeEmpty(outlineShape)) {
            // Falls back to the shape from method_26220 when the first shape is empty.
            outlineShape = state.method_26220(minecraft.field_1687, pos);
        }
        if (shapeEmpty(outlineShape)) {
            return;
        }

        // Culling tests the full unit cell rather than the shape, so a smaller shape is culled
        // only when its whole cell is out of view.
        class_238 worldBox = new class_238(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D);
        if (event.getFrustum() != null && !event.getFrustum().method_23093(worldBox)) {
            return;
        }

        // Subtracting the camera position places the shape relative to the viewer, matching the
        // camera-relative pose stack.
        class_761.method_22983(
                poseStack,
                lines,
                outlineShape,
                x - cameraX,
                y - cameraY,
                z - cameraZ,
                OUTLINE_RED,
                OUTLINE_GREEN,
                OUTLINE_BLUE,
                OUTLINE_ALPHA,
                true
        );
    }

    /**
     * Tries each listed method name in turn and returns the first Boolean result. A null shape
     * counts as empty; if no name resolves or none returns a Boolean, the shape counts as
     * non-empty.
     */
    private static boolean shapeEmpty(class_265 shape) {
        if (shape == null) {
            return true;
        }
        for (String name : new String[] {"m_83281_", "isEmpty"}) {
            try {
                Object result = WarfareReflection.getMethod(shape.getClass(), name).invoke(shape);
                if (result instanceof Boolean empty) {
                    return empty;
                }
            } catch (ReflectiveOperationException ignored) {
                // Try the next mapped/dev name.
            }
        }
        return false;
    }

    /**
     * Draws the label centred over the primary block at markerHeight. The pose is pushed,
     * translated to the block centre relative to the camera, rotated by the value from
     * method_1561, and scaled by -0.032 on x and y and 0.032 on z; the matching pop restores it.
     */
    private static void renderMarker(
            class_310 minecraft,
            class_4587 poseStack,
            class_4597.class_4598 buffers,
            double cameraX,
            double cameraY,
            double cameraZ,
            BoobyTrapMarkerSnapshot marker
    ) {
        if (minecraft.field_1772 == null || minecraft.method_1561() == null) {
            return;
        }

        int x = unpackX(marker.primaryPos());
        int z = unpackZ(marker.primaryPos());
        double y = markerHeight(marker.anchorPositions(), marker.primaryPos());
        class_327 font = minecraft.field_1772;
        float scale = 0.032F;

        poseStack.method_22903();
        poseStack.method_22904(x + 0.5D - cameraX, y - cameraY, z + 0.5D - cameraZ);
        poseStack.method_22907(minecraft.method_1561().method_24197());
        poseStack.method_22905(-scale, -scale, scale);

        Matrix4f matrix = poseStack.method_23760().method_23761();
        // Shifting left by half the string width centres the text on the translated point.
        float textX = -font.method_1727(MARKER_TEXT) / 2.0F;
        font.method_27521(
                MARKER_TEXT,
                textX,
                0.0F,
                MARKER_COLOR,
                true,
                matrix,
                buffers,
                class_327.class_6415.field_33993,
                0,
                15728880
        );
        poseStack.method_22909();
    }

    /**
     * Compares the squared distance from field_1724 to the block centre. A block at 60,0,0 seen
     * from the origin gives about 3660.75, under 4096, so it draws.
     */
    private static boolean withinRenderDistance(class_310 minecraft, long packed) {
        if (minecraft.field_1724 == null) {
            return false;
        }
        double x = unpackX(packed) + 0.5D;
        double y = unpackY(packed) + 0.5D;
        double z = unpackZ(packed) + 0.5D;
        return minecraft.field_1724.method_5649(x, y, z) <= MAX_RENDER_DISTANCE_SQ;
    }

    /**
     * Requires non-null field_1724 and field_1687, configurator permission, and a booby trap core
     * in either of the stacks from method_6047 and method_6079.
     */
    private static boolean eligible(class_310 minecraft) {
        return minecraft != null
                && minecraft.field_1724 != null
                && minecraft.field_1687 != null
                && TaczNpcFireMod.canUseConfigurator(minecraft.field_1724)
                && (isCore(minecraft.field_1724.method_6047()) || isCore(minecraft.field_1724.method_6079()));
    }

    private static boolean isCore(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_7909() == TaczNpcFireItems.BOOBY_TRAP_CORE.get();
    }

    /**
     * Returns an empty string for a missing level, otherwise the string form of the level's
     * identifier; receive compares this with the dimension id in each reply.
     */
    private static String levelId(class_638 level) {
        return level == null ? "" : level.method_27983().method_29177().toString();
    }

    /**
     * Looks up and caches the accessor on the object from method_22940. Any failure or unexpected
     * result type disables the bridge and returns null.
     */
    private static class_4597.class_4598 bufferSource(class_310 minecraft) {
        if (renderBridgeFailed) {
            return null;
        }
        try {
            Object renderBuffers = minecraft.method_22940();
            if (bufferSourceMethod == null) {
                bufferSourceMethod = findMethod(renderBuffers.getClass(), new String[] {"m_110104_", "bufferSource"});
            }
            Object result = bufferSourceMethod.invoke(renderBuffers);
            if (result instanceof class_4597.class_4598 source) {
                return source;
            }
            disableRenderBridge(
                    "bufferSource returned " + (result == null ? "null" : result.getClass().getName()),
                    null
            );
        } catch (ReflectiveOperationException | RuntimeException ex) {
            disableRenderBridge("bufferSource", ex);
        }
        return null;
    }

    /**
     * Uses the same pattern to get a consumer for one render type, with the lookup cached from the
     * first source class seen.
     */
    private static class_4588 buffer(class_4597.class_4598 source, class_1921 type) {
        if (renderBridgeFailed) {
            return null;
        }
        try {
            if (getBufferMethod == null) {
                getBufferMethod = findMethod(source.getClass(), new String[] {"m_6299_", "getBuffer"},
                        class_1921.class);
            }
            Object result = getBufferMethod.invoke(source, type);
            if (result instanceof class_4588 consumer) {
                return consumer;
            }
            disableRenderBridge(
                    "getBuffer returned " + (result == null ? "null" : result.getClass().getName()),
                    null
            );
        } catch (ReflectiveOperationException | RuntimeException ex) {
            disableRenderBridge("getBuffer", ex);
        }
        return null;
    }

    /**
     * Flushes only the given type, so outlines are submitted before labels are drawn. These flush
     * methods skip the failure flag, but the render handler reaches them only after both getters
     * succeeded in that frame.
     */
    private static void endBatch(class_4597.class_4598 source, class_1921 type) {
        try {
            if (endBatchTypeMethod == null) {
                endBatchTypeMethod = findMethod(source.getClass(), new String[] {"m_109912_", "endBatch"},
                        class_1921.class);
            }
            endBatchTypeMethod.invoke(source, type);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            disableRenderBridge("endBatch(RenderType)", ex);
        }
    }

    private static void endBatch(class_4597.class_4598 source) {
        try {
            if (endBatchMethod == null) {
                endBatchMethod = findMethod(source.getClass(), new String[] {"m_109911_", "endBatch"});
            }
            endBatchMethod.invoke(source);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            disableRenderBridge("endBatch", ex);
        }
    }

    // Tries each candidate name in order and returns the first accessible match.
    private static Method findMethod(Class<?> type, String[] names, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (String name : names) {
            try {
                Method method = WarfareReflection.getMethod(type, name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(WarfareReflection.name(type) + " " + String.join("/", names));
    }

    /**
     * Reads one coordinate by axis: 0 for x, 1 for y, anything else for z. Each field is cached; a
     * failure disables the bridge and returns NaN so the caller stops.
     */
    private static double vecCoordinate(class_243 vector, int axis) {
        try {
            Field field;
            if (axis == 0) {
                if (vecXField == null) {
                    vecXField = findField(vector.getClass(), "f_82479_", "x");
                }
                field = vecXField;
            } else if (axis == 1) {
                if (vecYField == null) {
                    vecYField = findField(vector.getClass(), "f_82480_", "y");
                }
                field = vecYField;
            } else {
                if (vecZField == null) {
                    vecZField = findField(vector.getClass(), "f_82481_", "z");
                }
                field = vecZField;
            }
            return field.getDouble(vector);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            disableRenderBridge("camera coordinate", ex);
            return Double.NaN;
        }
    }

    /**
     * Every call marks the bridge failed, but only the first is logged, with the exception's
     * simple name and any non-blank message appended.
     */
    private static void disableRenderBridge(String operation, Throwable error) {
        renderBridgeFailed = true;
        if (renderBridgeFailureLogged) {
            return;
        }
        renderBridgeFailureLogged = true;
        String detail = error == null
                ? ""
                : " " + error.getClass().getSimpleName()
                + (error.getMessage() == null || error.getMessage().isBlank()
                ? ""
                : ": " + error.getMessage());
        TaczNpcFireMod.warn("BOOBY_TRAP_MARKER_RENDER_DISABLED operation=" + operation + detail);
    }

    /**
     * Returns the first listed field name that resolves, made accessible, and throws naming the
     * class and all names if none does.
     */
    private static Field findField(Class<?> type, String... names) throws NoSuchFieldException {
        for (String name : names) {
            try {
                Field field = WarfareReflection.getField(type, name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(WarfareReflection.name(type) + " " + String.join("/", names));
    }

    /**
     * Squared Euclidean distance, compared directly against the squared thresholds without taking
     * a root.
     */
    private static double distanceSq(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        double dz = z1 - z2;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Positions pack 26 signed bits of X at the top, 26 of Z in the middle and 12 of Y at the
     * bottom. The arithmetic shift sign-extends, so X is the top 26 bits.
     */
    private static int unpackX(long packed) {
        return (int) (packed >> 38);
    }

    private static int unpackY(long packed) {
        // Shifting left 52 then right 52 keeps the low 12 bits with their sign, so low bits of all
        // ones give -1.
        return (int) ((packed << 52) >> 52);
    }

    private static int unpackZ(long packed) {
        // Shifting left 26 drops X and shifting right 38 drops Y, leaving the middle 26 bits
        // signed. For X 1, Z 2 and Y -1 this yields 2.
        return (int) ((packed << 26) >> 38);
    }
}
