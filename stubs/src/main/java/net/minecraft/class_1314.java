// Stand-in for Minecraft (intermediary names): PathfinderMob / PathAwareEntity (class_1314).
package net.minecraft;

public abstract class class_1314 extends class_1308 {
	protected class_1314(class_1299<? extends class_1314> type, class_1937 level) {
		super(type, level);
	}
}
