/*
 * Checks that a booby trap and a mercenary hire, both made through the same service calls a
 * player's actions would trigger, can be read back after ModStart.restart(). The first half saves
 * a named trap on a placed block and hires a configured NPC. The second half joins a new player on
 * the restarted server and finds the trap by the id that save returned, and the hire through the
 * HUD list.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** The world's saved booby traps and mercenary contracts are there again after a restart. */
class WorldSavedDataRestartTest {
    @Test
    void trapsAndContractsSurviveARestartOfTheWorld() {
        class_3222 owner = join(ModStart.server());
        class_2338 crate = new class_2338(3, 0, 0);
        // The trap is opened at this position, so a block goes there first; primaryPos is later
        // compared with this same packed position.
        owner.method_51469().method_8652(crate, class_2246.field_10340.method_9564(), 3);
        // The core is put in the main hand before openAt, and again after the restart before
        // openExisting.
        owner.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.BOOBY_TRAP_CORE.get()));
        BoobyTrapSnapshot draft = BoobyTrapService.openAt(owner, "minecraft:overworld", crate.method_10063());
        draft.displayName = "Cellar";
        BoobyTrapService.SaveResult saved = BoobyTrapService.save(owner, draft);
        assertTrue(saved.success(), saved.messageKey());

        EntityCustomNpc npc = CustomNpcs.CUSTOM_NPC.method_5883(owner.method_51469());
        npc.method_5808(2.5D, 0.0D, 2.5D, 0.0F, 0.0F);
        owner.method_51469().method_8649(npc);
        TaczNpcFirePolicySnapshot policy = TaczNpcFirePolicyStore.loadForUi(npc);
        policy.taczFireNpc = true;
        policy.enabled = true;
        TaczNpcFireConfigNetworkService.save(owner, npc.method_5628(), policy, -1, -1);
        owner.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.MERCENARY_TEST_CORE.get()));
        // Only hireable becomes true; every other term is copied from the defaults.
        MercenaryTestConfigSnapshot d = MercenaryTestConfigSnapshot.defaults();
        MercenaryTestService.saveFromEditor(owner, npc.method_5628(), new MercenaryTestConfigSnapshot(true,
                d.costItemId(), d.costCount(), d.durationSeconds(), d.recallWindupSeconds(), d.summonWindupSeconds(),
                d.betrayalEnabled(), d.betrayalHitThreshold(), d.ownerHitResetWindowSeconds(),
                d.contractBreakEnabled(), d.contractBreakHitThreshold()));
        // Hiring takes two steps: the offer id returned here is passed back to confirmHire.
        UUID offer = MercenaryTestService.requestHireOffer(owner, npc).offer().offerId();
        assertTrue(MercenaryTestService.confirmHire(owner, offer).success());

        // join runs again on the restarted server, so every lookup below goes through this new
        // player.
        class_3222 back = join(ModStart.restart());
        back.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.BOOBY_TRAP_CORE.get()));
        BoobyTrapSnapshot trap = BoobyTrapService.openExisting(back, saved.snapshot().id);
        assertNotNull(trap);
        assertEquals("Cellar", trap.displayName);
        assertEquals(crate.method_10063(), trap.primaryPos);
        List<MercenaryHudEntry> hired = MercenaryTestService.loadHudEntries(back);
        // Exactly one HUD entry must remain, carrying the UUID of the NPC hired before the
        // restart.
        assertEquals(List.of(npc.method_5667()), hired.stream().map(MercenaryHudEntry::npcUuid).toList());
    }

    private static class_3222 join(MinecraftServer server) {
        class_3222 player = server.addPlayer("WorldKeeper");
        player.field_13974.method_30118(class_1934.field_9220);
        return player;
    }
}
