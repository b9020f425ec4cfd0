// Stand-in for Minecraft (intermediary names): EntityAccess (class_5568), what the entity manager stores.
package net.minecraft;

import java.util.UUID;

public interface class_5568 {
	/** getUUID */
	UUID method_5667();
}
