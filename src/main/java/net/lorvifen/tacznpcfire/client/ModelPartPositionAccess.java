/*
 * Adds an offset to one of three fields of a class_630, chosen by Axis; a null part, a null axis
 * or a non-finite value leaves the part unchanged.
 */
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_630;

final class ModelPartPositionAccess {
    private ModelPartPositionAccess() {}

    static void add(class_630 part, float value, Axis axis) {
        if (part == null || axis == null || !Float.isFinite(value)) return;
        switch (axis) {
            case X -> part.field_3657 += value;
            case Y -> part.field_3656 += value;
            case Z -> part.field_3655 += value;
        }
    }

    enum Axis { X, Y, Z }
}
