// Stand-in for Minecraft (intermediary names): PlayerScreenHandler (class_1723), here only the
// texture ids of the block atlas and the empty armour slot icons.
package net.minecraft;

public class class_1723 {
    /** BLOCK_ATLAS_TEXTURE */
    public static final class_2960 field_21668 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");
    /** EMPTY_HELMET_SLOT_TEXTURE */
    public static final class_2960 field_21669 = class_2960.method_60655("minecraft", "item/empty_armor_slot_helmet");
    /** EMPTY_CHESTPLATE_SLOT_TEXTURE */
    public static final class_2960 field_21670 = class_2960.method_60655("minecraft", "item/empty_armor_slot_chestplate");
    /** EMPTY_LEGGINGS_SLOT_TEXTURE */
    public static final class_2960 field_21671 = class_2960.method_60655("minecraft", "item/empty_armor_slot_leggings");
    /** EMPTY_BOOTS_SLOT_TEXTURE */
    public static final class_2960 field_21672 = class_2960.method_60655("minecraft", "item/empty_armor_slot_boots");
}
