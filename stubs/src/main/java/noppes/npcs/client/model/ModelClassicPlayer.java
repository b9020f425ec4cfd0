// Stand-in for CustomNPCs: ModelClassicPlayer, the player model its NPCs are drawn with; it poses
// like the game's player model.
package noppes.npcs.client.model;

import net.minecraft.class_1309;
import net.minecraft.class_591;
import net.minecraft.class_630;

public class ModelClassicPlayer<T extends class_1309> extends class_591<T> {
	public ModelClassicPlayer(class_630 root, boolean slim) {
		super(root, slim);
	}

	@Override
	public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
		super.method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
	}
}
