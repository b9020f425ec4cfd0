package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4135;
import net.minecraft.server.MinecraftServer;

import noppes.npcs.CustomNpcs;
import noppes.npcs.ai.EntityAIReturn;
import noppes.npcs.ai.EntityAIWatchClosest;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** The CustomNPCs stand-in joined to the mod through its mixins (the loader agent applies them). */
class CustomNpcIntegrationTest {
    /**
     * The policy rides in the NPC's own NBT, so a clone template that keeps nothing else still
     * carries it; loading such a template queues the init that the NPC's init event hands to the
     * mod, while a load that keeps the UUID queues nothing.
     */
    @Test
    void policySurvivesACloneTemplateAndItsInitReachesTheMod() {
        MinecraftServer server = ModStart.server();
        class_3218 level = server.method_30002();
        EntityCustomNpc npc = CustomNpcs.CUSTOM_NPC.method_5883(level);
        TaczNpcFirePolicyStore.setManaged(npc, true);
        class_2487 saved = new class_2487();
        assertTrue(npc.method_5662(saved));

        class_1309 reloaded = (class_1309) class_1299.method_17842(saved.method_10553(), level, entity -> entity);
        assertFalse(TaczNpcFirePolicyStore.consumeCloneTemplateRestoreInit(reloaded));

        class_2487 template = saved.method_10553();
        template.method_10551("lorvifen_warfare:entity_data");
        template.method_10551("UUID");
        class_1309 kept = (class_1309) class_1299.method_17842(template, level, entity -> entity);
        class_1309 spawned = (class_1309) class_1299.method_17842(template, level, entity -> entity);
        assertTrue(TaczNpcFirePolicyStore.isManaged(kept));
        assertTrue(TaczNpcFirePolicyStore.consumeCloneTemplateRestoreInit(kept));

        spawned.method_5808(-1000.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        level.method_8649(spawned);
        server.tick();
        assertFalse(TaczNpcFirePolicyStore.consumeCloneTemplateRestoreInit(spawned));
    }

    /** A setting saved in the editor rides in a clone template too. */
    @Test
    void cloneTemplateKeepsTheSoundDetectionSetting() {
        class_3218 level = ModStart.server().method_30002();
        EntityCustomNpc npc = CustomNpcs.CUSTOM_NPC.method_5883(level);
        TaczNpcFirePolicySnapshot policy = TaczNpcFirePolicyStore.loadForUi(npc);
        policy.taczFireNpc = true;
        policy.soundDetectionEnabled = !policy.soundDetectionEnabled;
        TaczNpcFirePolicyStore.save(npc, policy);
        class_2487 template = new class_2487();
        assertTrue(npc.method_5662(template));
        template.method_10551("lorvifen_warfare:entity_data");
        template.method_10551("UUID");

        class_1309 clone = (class_1309) class_1299.method_17842(template, level, entity -> entity);
        assertEquals(policy.soundDetectionEnabled, TaczNpcFirePolicyStore.loadForUi(clone).soundDetectionEnabled);
    }

    /** Far from home with a player close by, only the unmanaged NPC walks home and watches. */
    @Test
    void idleGoalsStandDownOnlyOnAManagedNpc() {
        MinecraftServer server = ModStart.server();
        class_3218 level = server.method_30002();
        class_3222 player = server.addPlayer("NpcWatcher");
        player.method_5808(1000.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        EntityCustomNpc managed = spawn(level, 1003.5D);
        EntityCustomNpc unmanaged = spawn(level, 997.5D);
        TaczNpcFirePolicyStore.setManaged(managed, true);

        server.tick();

        assertEquals(Set.of(EntityAIReturn.class, EntityAIWatchClosest.class), runningGoals(unmanaged));
        assertEquals(Set.of(), runningGoals(managed));
    }

    private static EntityCustomNpc spawn(class_3218 level, double x) {
        EntityCustomNpc npc = CustomNpcs.CUSTOM_NPC.method_5883(level);
        npc.method_5808(x, 0.0D, 0.5D, 0.0F, 0.0F);
        npc.ais.setStartPos(new class_2338((int) x, 0, 60));
        level.method_8649(npc);
        return npc;
    }

    private static Set<Class<?>> runningGoals(EntityCustomNpc npc) {
        return npc.field_6201.method_35115().stream().filter(class_4135::method_19056)
                .map(goal -> goal.method_19058().getClass()).collect(Collectors.toSet());
    }
}
