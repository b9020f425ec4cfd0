package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertSame;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.LorvifenNpcMod;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import org.junit.jupiter.api.Test;

class LorvifenNpcIdleGunTest {
    /** A Lorvifen NPC spawned in the fixture's patch and managed with the rifle as its stored gun. */
    private static LorvifenNpcEntity managedNpc(CombatFixture fixture, double x) {
        LorvifenNpcEntity npc = LorvifenNpcMod.NPC.method_5883(fixture.level);
        npc.method_5808(fixture.originX + x, 0.0D, 0.0D, 0.0F, 0.0F);
        fixture.level.method_8649(npc);
        fixture.player.method_31548().method_5447(0, fixture.rifle(30));
        TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicyStore.loadForUi(npc);
        snapshot.taczFireNpc = true;
        snapshot.enabled = true;
        TaczNpcFireConfigNetworkService.save(fixture.player, npc.method_5628(), snapshot, 0, -1);
        return npc;
    }

    /**
     * J21: on its native schedule with no day entry, an empty native loadout hands out the stored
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
}
