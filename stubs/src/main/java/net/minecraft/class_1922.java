// Stand-in for Minecraft (intermediary names): BlockGetter / BlockView (class_1922).
package net.minecraft;

public interface class_1922 {
	/** getBlockState */
	class_2680 method_8320(class_2338 pos);
}
