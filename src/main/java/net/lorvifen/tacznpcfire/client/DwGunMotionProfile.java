/*
 * Immutable bundle of adapter and weapon ids, animation ids and pistol flag.
 */
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_2960;

record DwGunMotionProfile(String adapterId, String weaponId, class_2960 animationId,
                          class_2960 fallbackId, boolean pistol) {
}
