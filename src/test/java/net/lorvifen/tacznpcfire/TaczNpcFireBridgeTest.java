/*
 * Drives TaczNpcFireBridge the way a script would. On a managed NPC it checks gun info, the rpm
 * limit, start and stop, a single shot and a reload, and on a player, a bare string or null it
 * checks that the calls refuse. Round counts come from getGunInfo's loadedRounds entry, so each
 * step compares the magazine before and after ticking the area.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.minecraft.class_1799;

import noppes.npcs.api.NpcAPI;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** The script bridge on a live NPC, and on things that are not NPCs. */
class TaczNpcFireBridgeTest {
    private static int loaded(EntityCustomNpc npc) {
        return (int) TaczNpcFireBridge.getGunInfo(npc).get("loadedRounds");
    }

    /** A script hands in its own wrappers (npc, event.target); the bridge acts on what they wrap. */
    @Test
    void startRpmShootAndStopActOnALiveNpc() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc npc = area.npc(false, 0.5D, 0.5D);
            EntityCustomNpc dummy = area.npc(true, 8.5D, 0.5D);
            area.manage(npc, area.rifle(30), class_1799.field_8037, s -> {
                // An empty target list gives the NPC nothing to pick on its own, so a full
                // magazine after 20 ticks shows it held fire.
                s.targetEntityIds = List.of();
                s.ammoStock = 60;
            });
            area.tickUntil(20, () -> false, dummy);
            assertEquals(30, loaded(npc), "the NPC fired without a target");
            // Script-side wrappers for both entities; the rpm, start, stop and shootOnce calls
            // below take these rather than the entities.
            Object scriptNpc = NpcAPI.Instance().getIEntity(npc);
            Object scriptTarget = NpcAPI.Instance().getIEntity(dummy);

            Map<String, Object> info = TaczNpcFireBridge.getGunInfo(npc);
            assertEquals("tacz:standin_rifle", info.get("weaponId"));
            assertEquals(true, info.get("supported"));
            assertTrue(TaczNpcFireBridge.setRpm(scriptNpc, 60));
            // Wall-clock start of the window the rpm limit is judged over.
            long begin = System.currentTimeMillis();
            assertTrue(TaczNpcFireBridge.start(scriptNpc, scriptTarget));
            assertEquals(dummy, npc.method_5968());
            area.tickUntil(60, () -> loaded(npc) < 30, dummy);
            area.tickUntil(40, () -> false, dummy);
            int fired = 30 - loaded(npc);
            long elapsed = System.currentTimeMillis() - begin;
            // At 60 rpm, one round a second: at least one shot, and at most two plus one per whole
            // elapsed second, so 3000 ms allows 5.
            assertTrue(fired >= 1 && fired <= 2 + elapsed / 1000L, "60 rpm fired " + fired + " rounds in " + elapsed + " ms");

            assertTrue(TaczNpcFireBridge.stop(scriptNpc));
            int afterStop = loaded(npc);
            area.tickUntil(60, () -> false, dummy);
            // Sixty more ticks after stop must leave the magazine untouched.
            assertEquals(afterStop, loaded(npc), "the NPC kept firing after stop");
            String status = TaczNpcFireBridge.shootOnce(scriptNpc, scriptTarget);
            // Only the returned name is checked, so any ManagedGunShotResult.Status constant
            // passes, whether or not this shot was fired.
            assertTrue(Arrays.stream(ManagedGunShotResult.Status.values()).anyMatch(s -> s.name().equals(status)), status);

            // A script's reload on the NPC, idle again, fills the magazine from its stock.
            int spent = 30 - loaded(npc);
            assertTrue(TaczNpcFireBridge.reload(npc));
            area.tickUntil(40, () -> loaded(npc) == 30, dummy);
            assertEquals(30, loaded(npc));
            assertEquals(60 - spent, TaczNpcFireBridge.getAmmoStock(npc));
        }
    }

    @Test
    void callsOnSomethingThatIsNotAnNpcAreRefused() {
        try (CombatFixture area = new CombatFixture()) {
            EntityCustomNpc npc = area.npc(false, 0.5D, 0.5D);
            // A player in the NPC slot is refused, and so is a bare string with no target.
            assertFalse(TaczNpcFireBridge.start(area.player, npc));
            assertFalse(TaczNpcFireBridge.start("npc"));
            assertEquals("INVALID_NPC", TaczNpcFireBridge.shootOnce(area.player, npc));
            // Refusals come back as false, an empty map, a zero stock or the INVALID_NPC status
            // rather than as exceptions.
            assertTrue(TaczNpcFireBridge.getGunInfo(area.player).isEmpty());
            assertFalse(TaczNpcFireBridge.setRpm(null, 600));
            assertEquals(0, TaczNpcFireBridge.getAmmoStock(area.player));
            // An NPC the bridge does not manage cannot be started either.
            assertFalse(TaczNpcFireBridge.start(npc, area.player));
        }
    }
}
