// Stand-in for Minecraft (intermediary names): EntityDataAccessor (class_2940), the key of one
// synched entity value.
package net.minecraft;

public final class class_2940<T> {
}
