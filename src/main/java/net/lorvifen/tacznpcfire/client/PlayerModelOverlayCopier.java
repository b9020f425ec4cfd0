/*
 * Maps a field name, in either of its two accepted spellings, to one of five overlay parts on the
 * player model and passes the source part to that overlay's method_17138. Null arguments or an
 * unknown name do nothing.
 */
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_591;
import net.minecraft.class_630;

public final class PlayerModelOverlayCopier {
    private PlayerModelOverlayCopier() {
    }

    public static void copy(class_591<?> model, String fieldName, class_630 source) {
        if (model == null || fieldName == null || source == null) {
            return;
        }
        class_630 overlay = switch (fieldName) {
            case "f_103374_", "leftSleeve" -> model.field_3484;
            case "f_103375_", "rightSleeve" -> model.field_3486;
            case "f_103376_", "leftPants" -> model.field_3482;
            case "f_103377_", "rightPants" -> model.field_3479;
            case "f_103378_", "jacket" -> model.field_3483;
            default -> null;
        };
        if (overlay != null) {
            overlay.method_17138(source);
        }
    }
}
