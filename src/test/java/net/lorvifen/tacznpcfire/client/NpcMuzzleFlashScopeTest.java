package net.lorvifen.tacznpcfire.client;

import static net.lorvifen.tacznpcfire.client.ClientSession.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.GunModClient;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.model.functional.MuzzleFlashRender;
import com.tacz.guns.client.particle.ThirdPersonMuzzleParticleManager;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import java.lang.reflect.Field;
import java.util.Map;

import net.lorvifen.tacznpcfire.TaczNpcFireBridge;

import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.lorvifen.tacznpcfire.network.TaczNpcFireCombatPackets;
import net.minecraft.class_1268;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_811;
import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.Test;

class NpcMuzzleFlashScopeTest {
    @Test
    void aShotSignalFlashesTheManagedNpcsGunInsideItsItemRenderScopeOnly() {
        class_3222 player = ClientSession.join("Flashpoint");
        EntityCustomNpc shooter = npcWithRifle(player, 3);
        // Drawn after the shooter in the same frame, with no scope of its own: a scope left open
        // would flash its gun too.
        EntityCustomNpc bystander = npcWithRifle(player, -3);
        TaczNpcFirePolicyStore.setManaged(shooter, true);
        client().method_1523(false);
        // The flash lasts a moment: a first shot and frame load the classes on the way, so the
        // next frame is drawn well within it.
        TaczNpcFireCombatPackets.sendDualHandShot(shooter, false);
        client().method_1523(false);
        int flashes = GunModClient.MUZZLE_FLASH.flashesDrawn();

        TaczNpcFireCombatPackets.sendDualHandShot(shooter, false);
        client().method_1523(false);
        assertEquals(flashes + 1, GunModClient.MUZZLE_FLASH.flashesDrawn());
        assertNull(ThirdPersonMuzzleParticleManager.currentEntity);
        shooter.method_31472();
        bystander.method_31472();
    }

    @Test
    void tacZsOwnShotAndUnscopedDrawOfAManagedNpcsFlashAreDropped() {
        class_3222 player = ClientSession.join("Flashguard");
        // A first shot and frame load the classes on the way; that NPC then leaves the level.
        EntityCustomNpc warmup = npcWithRifle(player, -3);
        TaczNpcFirePolicyStore.setManaged(warmup, true);
        client().method_1523(false);
        TaczNpcFireCombatPackets.sendDualHandShot(warmup, false);
        client().method_1523(false);
        warmup.method_31472();
        EntityCustomNpc shooter = npcWithRifle(player, 3);
        TaczNpcFirePolicyStore.setManaged(shooter, true);
        client().method_1523(false);
        int flashes = GunModClient.MUZZLE_FLASH.flashesDrawn();

        // TaCZ's client starting the NPC's flash and smoke itself: both are dropped.
        MuzzleFlashRender.onEntityShoot(shooter);
        ThirdPersonMuzzleParticleManager.onShoot(shooter, shooter.method_6047());
        client().method_1523(false);
        assertEquals(flashes, GunModClient.MUZZLE_FLASH.flashesDrawn());
        assertFalse(ThirdPersonMuzzleParticleManager.isSmoking(shooter));

        // The mod's own shot starts both; TaCZ drawing that gun outside the mod's render scope
        // draws no flash, while the frames before and after it do.
        TaczNpcFireCombatPackets.sendDualHandShot(shooter, false);
        client().method_1523(false);
        assertTrue(ThirdPersonMuzzleParticleManager.isSmoking(shooter));
        ThirdPersonMuzzleParticleManager.currentEntity = shooter;
        GunModClient.MUZZLE_FLASH.render(null, null, class_811.field_4320, 0, 0, null);
        ThirdPersonMuzzleParticleManager.currentEntity = null;
        client().method_1523(false);
        assertEquals(flashes + 2, GunModClient.MUZZLE_FLASH.flashesDrawn());
        shooter.method_31472();
    }

    @Test
    @SuppressWarnings("unchecked")
    void aShotTheNpcFiresIsFlashedInTheNextFrameAndPlaysItsFireClip() throws ReflectiveOperationException, InterruptedException {
        class_3222 player = ClientSession.join("Gunline");
        EntityCustomNpc shooter = npcWithRifle(player, 3);
        EntityCustomNpc target = npcWithRifle(player, 8);
        TaczNpcFirePolicyStore.setManaged(shooter, true);
        client().method_1523(false);
        // A first shot and frame load the classes on the way.
        fire(shooter, target);
        client().method_1523(false);
        int flashes = GunModClient.MUZZLE_FLASH.flashesDrawn();

        fire(shooter, target);
        client().method_1523(false);
        assertEquals(flashes + 1, GunModClient.MUZZLE_FLASH.flashesDrawn());
        Field states = NpcPlayerAnimatorBridge.class.getDeclaredField("STATES");
        states.setAccessible(true);
        IAnimation clip = ((Map<Object, NpcPlayerAnimatorBridge.State>) states.get(null)).get(shooter).onceLayer.getAnimation();
        assertTrue(clip != null && clip.isActive(), "no fire clip");
        shooter.method_31472();
        target.method_31472();
    }

    /** Fires one round through the script bridge once the gun is drawn. */
    private static void fire(EntityCustomNpc npc, EntityCustomNpc target) throws InterruptedException {
        for (int tries = 0; tries < 100 && !"FIRED".equals(TaczNpcFireBridge.shootOnce(npc, target)); tries++) {
            Thread.sleep(10L);
        }
    }

    private static EntityCustomNpc npcWithRifle(class_3222 player, double dx) {
        class_3218 level = player.method_51469();
        EntityCustomNpc npc = new EntityCustomNpc(CustomNpcs.CUSTOM_NPC, level);
        npc.method_5814(player.method_23317() + dx, player.method_23318(), player.method_23321());
        npc.method_6122(class_1268.field_5808, GunItemBuilder.create().setId(class_2960.method_60655("tacz", "standin_rifle"))
                .setCount(1).setAmmoCount(30).setAmmoInBarrel(true).build(ClientSession.server().method_30611()));
        level.method_8649(npc);
        return npc;
    }
}
