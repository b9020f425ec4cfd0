package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_572;
import net.minecraft.class_630;

import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/**
 * A managed NPC's melee strike, signalled to the client, plays Better Combat's attack
 * animation for its sword on the NPC when the compatibility is on, and the plain swing when it is
 * off; seen in the right arm of the frames the client renders over the strikes.
 */
class NpcMeleeAnimationTest {
    @Test
    void swordStrikesPlayTheAttackAnimationOnlyWithCompatibilityOn() {
        List<Float> animated = rightArmPitchesOverStrikes(true);
        List<Float> plain = rightArmPitchesOverStrikes(false);

        // The slash raises the arm well forward (idle is 0) and sweeps it; strikes come by the
        // clock, so a slow run may start the next one before this one ends.
        assertTrue(animated.stream().anyMatch(pitch -> pitch < -1.0F) && spread(animated) > 0.2F,
                "the attack animation did not move the arm: " + animated);
        assertTrue(plain.stream().allMatch(pitch -> Math.abs(pitch) < 0.1F), "the plain swing moved the arm: " + plain);
    }

    /** The NPC's right arm pitch in each frame from its first strike on, twelve ticks long. */
    private static List<Float> rightArmPitchesOverStrikes(boolean betterCombatCompatibility) {
        try (CombatFixture area = new CombatFixture()) {
            ModStart.client();
            class_310 client = class_310.method_1551();
            client.start();
            client.joinAs(area.player);
            EntityCustomNpc foe = area.npc(true, 2.5D, 0.5D);
            EntityCustomNpc fighter = area.npc(false, 0.5D, 0.5D);
            area.manage(fighter, class_1799.field_8037, new class_1799(class_1802.field_8371), s -> {
                s.stance = 2;
                s.meleeDamageMode = 1;
                s.meleeCustomDamage = 1.0D;
                s.betterCombatCompatibility = betterCombatCompatibility;
            });
            class_630 rightArm = ((class_572<?>) client.method_1561().renderer(CustomNpcs.CUSTOM_NPC).method_4038()).field_3401;

            List<Float> pitches = new ArrayList<>();
            for (int tick = 0; tick < 100 && pitches.size() < 12; tick++) {
                area.tickUntil(1, () -> false, foe, fighter);
                client.method_1574();
                client.method_1523(false);
                if (foe.method_6032() < foe.method_6063()) {
                    pitches.add(rightArm.field_3654);
                }
            }
            assertEquals(12, pitches.size(), "the fighter never struck");
            return pitches;
        }
    }

    private static float spread(List<Float> values) {
        return values.stream().max(Float::compare).orElseThrow() - values.stream().min(Float::compare).orElseThrow();
    }
}
