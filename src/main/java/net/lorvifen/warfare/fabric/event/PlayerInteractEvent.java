/*
 * Player interaction events carrying the hand, an optional target entity, an optional block hit,
 * and a mutable cancellation result. Entity interactions leave the hit null, RightClickBlock
 * leaves the target null, and RightClickItem leaves both null. The position, face and
 * local-position getters return fallback values when there is no hit instead of reading it.
 * getHitVec and getTarget return the stored values as they are, null included.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3965;

public class PlayerInteractEvent extends PlayerEvent {
    private final class_1268 hand;
    private final class_1297 target;
    private final class_3965 hit;
    /**
     * Separate from the cancelled flag in Event; it starts at class_1269.field_5811 until a
     * listener sets it.
     */
    private class_1269 result = class_1269.field_5811;

    public PlayerInteractEvent(class_1657 player, class_1268 hand, class_1297 target, class_3965 hit) {
        super(player);
        this.hand = hand;
        this.target = target;
        this.hit = hit;
    }

    public class_1268 getHand() {
        return hand;
    }

    public class_1297 getTarget() {
        return target;
    }

    /**
     * Reads the stack from the player's hand at call time, so it reflects changes made after the
     * event was built.
     */
    public class_1799 getItemStack() {
        return getEntity().method_5998(hand);
    }

    public class_1937 getLevel() {
        return getEntity().method_37908();
    }

    /**
     * Without a hit, this falls back to a position taken from the player, so entity and item
     * interactions still report a position.
     */
    public class_2338 getPos() {
        return hit != null ? hit.method_17777() : getEntity().method_24515();
    }

    /**
     * Without a hit, this reports class_2350.field_11036.
     */
    public class_2350 getFace() {
        return hit != null ? hit.method_17780() : class_2350.field_11036;
    }

    public class_3965 getHitVec() {
        return hit;
    }

    /**
     * Without a hit, this returns class_243.field_1353.
     */
    public class_243 getLocalPos() {
        return hit != null ? hit.method_17784() : class_243.field_1353;
    }

    public class_1269 getCancellationResult() {
        return result;
    }

    public void setCancellationResult(class_1269 value) {
        this.result = value;
    }

    /**
     * EntityInteractSpecific and EntityInteract pass identical fields, so only their type tells
     * them apart; EntityInteract is left non-final.
     */
    public static final class EntityInteractSpecific extends PlayerInteractEvent {
        public EntityInteractSpecific(class_1657 player, class_1268 hand, class_1297 target) {
            super(player, hand, target, null);
        }
    }

    public static class EntityInteract extends PlayerInteractEvent {
        public EntityInteract(class_1657 player, class_1268 hand, class_1297 target) {
            super(player, hand, target, null);
        }
    }

    public static final class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(class_1657 player, class_1268 hand, class_3965 hit) {
            super(player, hand, null, hit);
        }
    }

    public static final class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(class_1657 player, class_1268 hand) {
            super(player, hand, null, null);
        }
    }
}
