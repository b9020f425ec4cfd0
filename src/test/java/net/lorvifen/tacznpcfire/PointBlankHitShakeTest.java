package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import mod.pbj.PointBlankMod;
import mod.pbj.item.GunItem;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/**
 * A managed NPC shoots the player the client plays as from 7 blocks; each rendered frame's view
 * tilt (read from the pose the level is drawn with) shows the hurt camera shake.
 */
class PointBlankHitShakeTest {
    private static double tilt;

    static {
        // The angle between the frame's up and the level's up, in degrees.
        WorldRenderEvents.AFTER_ENTITIES.register(context ->
                tilt = Math.toDegrees(Math.acos(Math.min(1.0F, context.matrixStack().method_23760().method_23761().m11()))));
    }

    @Test
    void pointBlankHitsShakeTheCameraAtMostOncePerIntervalAndOtherHitsEveryTime() {
        ModStart.client();
        int interval = TaczNpcFireConfig.pointBlankHitShakeIntervalTicks();
        try (CombatFixture area = new CombatFixture()) {
            class_3222 target = area.server.addPlayer("ShakeTarget" + area.originX);
            target.field_13974.method_30118(class_1934.field_9215);
            class_310.method_1551().start();
            class_310.method_1551().joinAs(target);
            EntityCustomNpc guard = area.npc(false, 0.5D, 0.5D);
            class_1799 rifle = new class_1799(PointBlankMod.RIFLE);
            GunItem.setAmmo(rifle, GunItem.getFireModes(rifle).get(0), 30);
            area.manage(guard, rifle, class_1799.field_8037, s -> s.targetEntityIds = List.of("minecraft:player"));

            TaczNpcFireConfig.CLIENT_POINTBLANK_HIT_SHAKE_INTERVAL_TICKS.set(20);
            Frames throttled = frames(area, guard, target, 70);
            assertTrue(throttled.hits.size() >= 2 * throttled.starts.size() && throttled.starts.size() >= 3, throttled.toString());
            assertEquals(throttled.hits.get(0), throttled.starts.get(0), "the first hit did not tilt the view: " + throttled);
            for (int i = 1; i < throttled.starts.size(); i++) {
                long gap = throttled.starts.get(i) - throttled.starts.get(i - 1);
                assertTrue(gap >= 20 && gap <= 30, "shakes not about one per interval: " + throttled);
            }
            assertTrue(throttled.tilted.stream().allMatch(tick -> throttled.starts.stream()
                    .anyMatch(start -> tick >= start && tick < start + 10)), "the view tilted between shakes: " + throttled);

            // An ordinary hit right after a shake starts shakes the view itself, but leaves the
            // interval running.
            Frames shake = frames(area, guard, target, 1);
            for (int i = 0; i < 40 && shake.starts.isEmpty(); i++) {
                shake = frames(area, guard, target, 1);
            }
            target.method_5643(area.level.method_48963().method_48830(), 1.0F);
            Frames mixed = frames(area, guard, target, 15);
            assertTrue(!shake.starts.isEmpty() && mixed.hits.size() >= 2 && mixed.starts.equals(mixed.hits.subList(0, 1)),
                    "an ordinary hit let a shake start within the interval: " + mixed);

            TaczNpcFireConfig.CLIENT_POINTBLANK_HIT_SHAKE_INTERVAL_TICKS.set(0);
            Frames unthrottled = frames(area, guard, target, 30);
            assertTrue(unthrottled.hits.size() >= 3 && unthrottled.hits.equals(unthrottled.starts), "interval 0: " + unthrottled);

            TaczNpcFireConfig.CLIENT_POINTBLANK_HIT_SHAKE_INTERVAL_TICKS.set(20);
            area.manage(guard, area.rifle(30), class_1799.field_8037, s -> s.targetEntityIds = List.of("minecraft:player"));
            Frames tacz = frames(area, guard, target, 40);
            assertTrue(tacz.hits.size() >= 3 && tacz.hits.equals(tacz.starts), "TaCZ rifle: " + tacz);
        } finally {
            TaczNpcFireConfig.CLIENT_POINTBLANK_HIT_SHAKE_INTERVAL_TICKS.set(interval);
        }
    }

    /** Ticks at which the target was hit, a rendered frame started a shake, and a frame was tilted. */
    private record Frames(List<Long> hits, List<Long> starts, List<Long> tilted) {
    }

    /**
     * Ticks server and client and renders a frame each tick, with the target held in place. A
     * shake's tilt falls frame by frame, so a frame tilted as much as the one before or more
     * starts a shake.
     */
    private static Frames frames(CombatFixture area, EntityCustomNpc guard, class_3222 target, int ticks) {
        Frames frames = new Frames(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        class_310 client = class_310.method_1551();
        client.method_1523(false);
        double before = tilt;
        for (int i = 0; i < ticks; i++) {
            target.method_5808(area.originX + 7.5D, 0.0D, 0.5D, 90.0F, 0.0F);
            target.method_18799(class_243.field_1353);
            area.tickUntil(1, () -> false, guard);
            client.method_1574();
            client.method_1523(false);
            long tick = area.level.method_8510();
            if (target.method_6032() < target.method_6063()) {
                frames.hits.add(tick);
                target.method_6033(target.method_6063());
            }
            if (tilt > 0.0D) {
                frames.tilted.add(tick);
                if (tilt >= before) {
                    frames.starts.add(tick);
                }
            }
            before = tilt;
        }
        return frames;
    }
}
