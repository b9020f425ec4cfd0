/*
 * Sets one of three fields of a class_630, or adds to it when add is true, chosen by this file's
 * own Axis enum, which is separate from ModelPartPositionAccess.Axis; null arguments and
 * non-finite values leave the part unchanged.
 */
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_630;

final class ModelPartRotationAccess {
    private ModelPartRotationAccess() {}

    static void apply(class_630 part, float value, boolean add, Axis axis) {
        if (part == null || axis == null || !Float.isFinite(value)) return;
        switch (axis) {
            case X -> part.field_3654 = add ? part.field_3654 + value : value;
            case Y -> part.field_3675 = add ? part.field_3675 + value : value;
            case Z -> part.field_3674 = add ? part.field_3674 + value : value;
        }
    }

    enum Axis { X, Y, Z }
}
