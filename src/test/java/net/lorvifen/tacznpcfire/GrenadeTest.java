/*
 * Checks LR Tactical grenades as they reach NPCs: thrown by a booby trap, thrown by a managed NPC,
 * and avoided by an NPC that takes cover. Each test lays a stone floor with ground, spawns NPCs,
 * and runs the fixture with tickUntil. It then inspects the live grenades that grenades finds for
 * one thrower inside an 80-block box. The trap test saves its trap through BoobyTrapService, as
 * the editor does. The thrower tests share Thrower, which sets common grenade settings and then
 * applies each test's own change on top.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import me.xjqsh.lrtactical.api.LrTacticalAPI;
import me.xjqsh.lrtactical.entity.GrenadeEntity;

import net.lorvifen.tacznpcfire.network.NetworkSession;
import net.lorvifen.tacznpcfire.network.ServerAiPackets;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** LR Tactical grenades from booby traps and managed NPCs, and NPCs hiding from them. */
class GrenadeTest {
    /** A grenade trap saved through the editor throws at whoever steps on it and goes off after its fuse. */
    @Test
    void grenadeTrapThrowsAtWhoeverStepsOnItAndGoesOffAfterItsFuse() {
        try (CombatFixture area = new CombatFixture()) {
            ground(area);
            // The plate is a floor block at y -1, four blocks east of the origin; the walker
            // spawned at 4.5 stands on it, and the bystander at 6.5 stands two blocks past it.
            class_2338 plate = new class_2338((int) area.originX + 4, -1, 0);
            // The player stands 3.5 blocks west of the origin, well away from the plate.
            area.player.method_5808(area.originX - 3.5D, 0.0D, 0.5D, 0.0F, 0.0F);
            area.player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.BOOBY_TRAP_CORE.get()));
            // The plate's position goes in as its packed long, in the overworld, with the trap
            // core in the player's hand.
            BoobyTrapSnapshot draft = BoobyTrapService.openAt(area.player, "minecraft:overworld", plate.method_10063());
            // The preset is applied before the three fields below, so those fields hold the values
            // that are saved.
            BoobyTrapTypePolicy.applyPreset(draft, BoobyTrapSnapshot.TYPE_LRT_GRENADE);
            draft.triggerMode = 1;
            draft.grenadeFuseTicks = 20;
            draft.grenadePower = 0.3F;
            BoobyTrapService.SaveResult saved = BoobyTrapService.save(area.player, draft);
            // The result's message key is the failure text, so a refused save shows why it failed.
            assertTrue(saved.success(), saved.messageKey());
            EntityCustomNpc bystander = area.npc(true, 6.5D, 0.5D);

            EntityCustomNpc walker = area.npc(true, 4.5D, 0.5D);
            // The condition is never true, so all 15 ticks run: long enough for a throw, but short
            // of the 20-tick fuse.
            area.tickUntil(15, () -> false, walker, bystander);

            List<GrenadeEntity> thrown = grenades(area, walker);
            assertEquals(1, thrown.size(), "the trap threw no grenade at the one who stepped on it");
            // A bystander at full health shows that nothing has exploded yet.
            assertEquals(bystander.method_6063(), bystander.method_6032(), "the grenade went off before its fuse");
            // Ten more ticks make 25 in all, past the 20-tick fuse even if the grenade was thrown
            // as late as tick 5.
            area.tickUntil(10, () -> false, walker, bystander);
            // A grenade that has gone off is removed from the level.
            assertTrue(thrown.get(0).method_31481(), "the grenade never went off");
            assertTrue(bystander.method_6032() < bystander.method_6063(), "the blast hurt nobody near it");
        }
    }

    /** A managed NPC with cover on grenades walks out of a live grenade's sight, behind a wall. */
    @Test
    void liveGrenadeSendsTheNpcIntoCover() {
        try (CombatFixture area = new CombatFixture()) {
            ground(area);
            // Builds a stone wall two blocks high at x = origin-2, spanning z -1 to 2.
            for (int z = -1; z <= 2; z++) {
                for (int y = 0; y <= 1; y++) {
                    area.level.method_8501(new class_2338((int) area.originX - 2, y, z), class_2246.field_10340.method_9564());
                }
            }
            // Beyond the wall's end, so the NPC can walk straight to its back.
            EntityCustomNpc npc = area.npc(false, -2.5D, 4.5D);
            EntityCustomNpc foe = area.npc(true, 12.5D, 0.5D);
            // The 0.1 custom damage per hit keeps the exchange with the foe from ending the fight
            // early.
            area.manage(npc, area.rifle(30), class_1799.field_8037, s -> {
                s.coverEnabled = true;
                s.coverOnGrenade = true;
                s.rangedDamageMode = 1;
                s.rangedCustomDamage = 0.1D;
            });
            // Ten ticks with no grenade show that cover is not taken without one.
            area.tickUntil(10, () -> false, foe);
            assertEquals(area.originX - 2.5D, npc.method_23317(), 0.01D, "the NPC moved before any grenade");
            assertEquals(4.5D, npc.method_23321(), 0.01D, "the NPC moved before any grenade");
            // Looks up the throwable whose id path is "smoke"; orElseThrow fails the test if none
            // is registered. The foe is its owner.
            GrenadeEntity grenade = LrTacticalAPI.getThrowableIndexes().stream()
                    .filter(index -> index.getId().method_12832().equals("smoke")).findFirst().orElseThrow()
                    .createEntity(class_1799.field_8037, foe);
            // A life of 200 ticks outlasts the 80-tick wait below, so the grenade stays live while
            // the NPC moves.
            grenade.setLife(200);
            // The grenade is placed east of the wall, in open view of the NPC.
            grenade.method_5814(area.originX + 1.5D, 0.0D, 1.5D);
            area.level.method_8649(grenade);
            assertTrue(npc.method_6057(grenade), "the NPC stood behind the wall already");

            // Stops as soon as the NPC can no longer see the grenade.
            area.tickUntil(80, () -> !npc.method_6057(grenade), foe);

            grenade.method_31472();
            // tickUntil also returns when time runs out, so this check is what fails when no cover
            // was found.
            assertFalse(npc.method_6057(grenade), "the NPC stayed in the grenade's sight");
        }
    }

    /** With grenades on, a managed NPC throws at a crowded target in range, and again only after the cooldown. */
    @Test
    void npcThrowsAtACrowdedTargetOncePerCooldown() {
        try (CombatFixture area = new CombatFixture()) {
            // A cooldown of 30 ticks is 1500 ms at 50 ms per tick.
            Thrower thrower = new Thrower(area, s -> s.grenadeCooldownTicks = 30L);

            area.tickUntil(60, () -> grenades(area, thrower.npc).size() == 1, thrower.pinned);
            // Wall-clock time at the first throw, against which the second throw is measured.
            long first = System.currentTimeMillis();
            area.tickUntil(200, () -> grenades(area, thrower.npc).size() == 2, thrower.pinned);

            List<GrenadeEntity> thrown = grenades(area, thrower.npc);
            // Discards the grenades before the asserts, so none stays behind when an assert fails.
            thrown.forEach(class_1297::method_31472);
            assertEquals(2, thrown.size(), "the NPC did not throw once and then once more");
            // The 1400 ms bound is the 1500 ms cooldown less 100 ms of slack.
            assertTrue(System.currentTimeMillis() - first >= 1400L, "the second throw came before the cooldown");
            // The target stands ten blocks east, so a grenade more than three blocks east of the
            // NPC went toward it.
            assertTrue(thrown.get(0).method_23317() > thrower.npc.method_23317() + 3.0D, "the grenade was not thrown at the target");
        }
    }

    /** No grenade at a target beyond the maximum range. */
    @Test
    void noGrenadeAtATargetOutOfRange() {
        try (CombatFixture area = new CombatFixture()) {
            // A 6-block maximum range leaves the target at 10 blocks out of reach.
            Thrower thrower = new Thrower(area, s -> s.grenadeMaxRange = 6.0D);

            area.tickUntil(40, () -> false, thrower.pinned);

            // Fewer than 30 loaded rounds proves that the NPC did fight, so the absence of
            // grenades is not just idleness.
            assertTrue((int) TaczNpcFireBridge.getGunInfo(thrower.npc).get("loadedRounds") < 30, "the NPC never fought");
            assertEquals(List.of(), grenades(area, thrower.npc));
        }
    }

    /** No grenade from an NPC set to throw once the grenades feature is turned off on the server-AI tab. */
    @Test
    void noGrenadeWithTheFeatureOffOnTheServer() throws Exception {
        try (CombatFixture area = new CombatFixture()) {
            Thrower thrower = new Thrower(area, s -> { });
            // The player is connected and made operator so that the server-AI save is accepted
            // from it.
            NetworkSession.connect(area.player);
            area.server.method_3760().op(area.player.method_5667());
            // Turns off only the grenades feature and leaves every other feature on.
            ServerAiPackets.save(ServerAiPolicy.FULL.with(ServerAiPolicy.Feature.GRENADES, false));

            area.tickUntil(40, () -> false, thrower.pinned);

            assertTrue((int) TaczNpcFireBridge.getGunInfo(thrower.npc).get("loadedRounds") < 30, "the NPC never fought");
            assertEquals(List.of(), grenades(area, thrower.npc));
        } finally {
            // Runs even when an assert fails: deleting the saved file and reloading restores the
            // server-AI settings for later tests.
            Files.deleteIfExists(LorvifenWarfareConfigPaths.directory("").resolve("server_ai.json"));
            ServerAiSettings.load();
        }
    }

    /** A managed NPC with grenades on, its target at 10 blocks with another NPC 2 blocks beyond it. */
    private static final class Thrower {
        /**
         * The managed thrower NPC.
         */
        final EntityCustomNpc npc;
        /**
         * The thrower and both hostile NPCs, passed to every tickUntil call.
         */
        final EntityCustomNpc[] pinned;

        Thrower(CombatFixture area, Consumer<TaczNpcFirePolicySnapshot> settings) {
            ground(area);
            npc = area.npc(false, 0.5D, 0.5D);
            // Hostiles at 10.5 and 12.5 stand two blocks apart, which gives the crowded target.
            pinned = new EntityCustomNpc[] {npc, area.npc(true, 10.5D, 0.5D), area.npc(true, 12.5D, 0.5D)};
            area.manage(npc, area.rifle(30), class_1799.field_8037, s -> {
                s.grenadeEnabled = true;
                // A 2000-tick fuse keeps every thrown grenade unexploded during a test, so they
                // can be counted.
                s.grenadeFuseTicks = 2000;
                s.rangedDamageMode = 1;
                s.rangedCustomDamage = 0.1D;
                // Runs last, so each test's setting replaces the defaults above.
                settings.accept(s);
            });
        }
    }

    /**
     * Lays stone at y -1 from x origin-8 to origin+30 and z -8 to 8, which covers every position
     * these tests use.
     */
    private static void ground(CombatFixture area) {
        for (int x = (int) area.originX - 8; x <= (int) area.originX + 30; x++) {
            for (int z = -8; z <= 8; z++) {
                area.level.method_8501(new class_2338(x, -1, z), class_2246.field_10340.method_9564());
            }
        }
    }

    /** The live grenades around the area thrown by the entity. */
    private static List<GrenadeEntity> grenades(CombatFixture area, class_1297 thrower) {
        // The box spans 40 blocks each way on x and z around the origin and y -64 to 64.
        class_238 box = new class_238(area.originX - 40.0D, -64.0D, -40.0D, area.originX + 40.0D, 64.0D, 40.0D);
        // Only grenades that are not removed and whose owner is this very entity are counted.
        return area.level.method_18467(GrenadeEntity.class, box, grenade -> !grenade.method_31481()
                && grenade.method_24921() == thrower);
    }
}
