package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.LorvifenNpcMod;
import net.lorvifen.npc.NpcRelations;
import net.lorvifen.warfare.api.combat.DwNpcRelationsApi;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

class LorvifenNpcTest {
    /**
     * A Lorvifen NPC spawned in the fixture's patch, facing +z, managed with the rifle as its stored
     * gun and a target selector (so it scans for hostiles).
     */
    private static LorvifenNpcEntity managedNpc(CombatFixture fixture, double x) {
        LorvifenNpcEntity npc = LorvifenNpcMod.NPC.method_5883(fixture.level);
        npc.method_5808(fixture.originX + x, 0.0D, 0.0D, 0.0F, 0.0F);
        fixture.level.method_8649(npc);
        fixture.player.method_31548().method_5447(0, fixture.rifle(30));
        TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicyStore.loadForUi(npc);
        snapshot.taczFireNpc = true;
        snapshot.enabled = true;
        snapshot.targetEntityIds = List.of("customnpcs:customnpcalex");
        TaczNpcFireConfigNetworkService.save(fixture.player, npc.method_5628(), snapshot, 0, -1);
        return npc;
    }

    /**
     * On its native schedule with no day entry, an empty native loadout hands out the stored
     * gun; a native item in the loadout stays in hand.
     */
    @Test
    void emptyNativeLoadoutTakesTheIdleGunAndANativeItemStays() {
        try (CombatFixture fixture = new CombatFixture()) {
            LorvifenNpcEntity empty = managedNpc(fixture, 0.0D);
            LorvifenNpcEntity armed = managedNpc(fixture, 2.0D);
            try {
                armed.loadout().method_5447(0, new class_1799(class_1802.field_8687));
                for (LorvifenNpcEntity npc : new LorvifenNpcEntity[] {empty, armed}) {
                    npc.method_6122(class_1268.field_5808, class_1799.field_8037);
                    npc.syncLoadout();
                }
                assertSame(fixture.rifle(30).method_7909(), empty.method_6047().method_7909());
                assertSame(class_1802.field_8687, armed.method_6047().method_7909());
            } finally {
                empty.method_31472();
                armed.method_31472();
            }
        }
    }

    /**
     * The NPC's own relations answer through DwNpcRelationsApi. Players are hostile to it,
     * so it shoots the player; its own group is friendly, so its hit on a friend is cancelled.
     */
    @Test
    void ownRelationsMakeThePlayerATargetAndSpareAFriend() {
        try (CombatFixture fixture = new CombatFixture()) {
            LorvifenNpcEntity guard = managedNpc(fixture, 0.0D);
            LorvifenNpcEntity friend = managedNpc(fixture, -3.0D);
            try {
                guard.settings.relations.group = "guards";
                guard.settings.relations.players = NpcRelations.Attitude.HOSTILE;
                friend.settings.relations.group = "guards";
                fixture.player.field_13974.method_30118(class_1934.field_9215);
                fixture.player.method_5808(fixture.originX, 0.0D, 8.5D, 180.0F, 0.0F);
                assertEquals(DwNpcRelationsApi.Relation.HOSTILE, DwNpcRelationsApi.relation(guard, fixture.player));
                assertEquals(DwNpcRelationsApi.Relation.FRIENDLY, DwNpcRelationsApi.relation(guard, friend));

                float health = fixture.player.method_6032();
                fixture.tickUntil(200, () -> fixture.player.method_6032() < health);
                assertTrue(fixture.player.method_6032() < health, "the hostile player was not shot");
                float friendHealth = friend.method_6032();
                friend.method_5643(fixture.level.method_48963().method_48812(guard), 4.0F);
                assertEquals(friendHealth, friend.method_6032());
            } finally {
                guard.method_31472();
                friend.method_31472();
            }
        }
    }

    /**
     * A managed NPC read back from disk takes its skin pool's entry flagged for chunk load,
     * texture and slim (alex) model.
     */
    @Test
    void skinPoolFlaggedForChunkLoadSkinsTheNpcReadBackFromDisk() {
        class_3222 editor = ModStart.server().addPlayer("SkinEditor");
        editor.field_13974.method_30118(class_1934.field_9220);
        LorvifenNpcEntity npc = LorvifenNpcMod.NPC.method_5883(editor.method_51469());
        editor.method_51469().method_8649(npc);
        TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicyStore.loadForUi(npc);
        snapshot.taczFireNpc = true;
        snapshot.skinPool = List.of(new TaczNpcFirePolicySnapshot.SkinPoolEntry(TaczNpcFirePolicySnapshot.SKIN_SOURCE_TEXTURE_PATH,
                "lorvifen_npc:textures/skins/scout.png", "", "", "", "", "alex", "", 1));
        snapshot.skinPoolApplyOnChunkLoad = true;
        TaczNpcFireConfigNetworkService.save(editor, npc.method_5628(), snapshot, -1, -1);

        LorvifenNpcEntity back = (LorvifenNpcEntity) ModStart.restart().method_30002().method_14190(npc.method_5667());
        try {
            assertEquals("lorvifen_npc:textures/skins/scout.png", back.method_5841().method_12789(LorvifenNpcEntity.TEXTURE));
            assertTrue(back.method_5841().method_12789(LorvifenNpcEntity.SLIM));
            assertTrue(back.settings.slim);
        } finally {
            back.method_31472();
        }
    }
}
