// Stand-in for Better Combat: WeaponAttributes, how a weapon is held and swung: its category, whether
// it takes both hands, its held poses and its attacks (each with the conditions it needs, its
// animation and the share of it that is upswing).
package net.bettercombat.logic;

public record WeaponAttributes(String category, boolean twoHanded, String pose, String offHandPose, Attack[] attacks) {
    public boolean isTwoHanded() {
        return this.twoHanded;
    }

    public record Attack(Condition[] conditions, String animation, double upswing) {
    }

    public enum Condition {
        NOT_DUAL_WIELDING,
        DUAL_WIELDING_ANY,
        DUAL_WIELDING_SAME,
        DUAL_WIELDING_SAME_CATEGORY,
        NO_OFFHAND_ITEM,
        OFF_HAND_SHIELD,
        MAIN_HAND_ONLY,
        OFF_HAND_ONLY,
        MOUNTED,
        NOT_MOUNTED
    }
}
