// Stand-in for CustomNPCs: ModelData, the part scales of a custom NPC's player model.
package noppes.npcs.entity.data;

public class ModelData {
	/** Height scale of the legs (1 is normal). */
	public float legsScaleY = 1.0F;

	/** How far the body sits lower than normal: player legs are 0.75 blocks tall. */
	public float getLegsY() {
		return (1.0F - legsScaleY) * 0.75F;
	}
}
