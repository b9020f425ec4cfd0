// Stand-in for Minecraft (intermediary names): ServerPlayerGameMode / ServerPlayerInteractionManager
// (class_3225): the player's game mode and what happens when it uses items and breaks blocks
// (a container block used opens its menu).
// Fabric's UseItemCallback, UseBlockCallback and PlayerBlockBreakEvents.BEFORE run first, as
// Fabric hooks these methods in the game.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

public class class_3225 {
	/** player */
	protected final class_3222 field_14008;
	private class_1934 gameType = class_1934.field_9215;

	public class_3225(class_3222 player) {
		this.field_14008 = player;
	}

	/** getGameModeForPlayer */
	public class_1934 method_14257() {
		return gameType;
	}

	/** changeGameModeForPlayer: false when unchanged */
	public boolean method_30118(class_1934 gameType) {
		if (this.gameType == gameType) {
			return false;
		}
		this.gameType = gameType;
		return true;
	}

	/** isCreative */
	public boolean method_14267() {
		return gameType == class_1934.field_9220;
	}

	/** useItem: the item in the hand used in the air */
	public class_1269 method_14256(class_3222 player, class_1937 level, class_1799 stack, class_1268 hand) {
		class_1271<class_1799> result = UseItemCallback.EVENT.invoker().interact(player, level, hand);
		if (result.method_5467() == class_1269.field_5811) {
			result = stack.method_7909().method_7836(level, player, hand);
		}
		if (result.method_5466() != stack) {
			player.method_6122(hand, result.method_5466());
		}
		return result.method_5467();
	}

	/** useItemOn: the hand used on a block; a block item places its block against the clicked face */
	public class_1269 method_14262(class_3222 player, class_1937 level, class_1799 stack, class_1268 hand, class_3965 hit) {
		class_1269 result = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
		if (result != class_1269.field_5811) {
			return result;
		}
		class_3908 menu = level.method_8320(hit.method_17777()).method_26196(level, hit.method_17777());
		if (menu != null) {
			player.method_17355(menu);
			return class_1269.field_21466;
		}
		if (stack.method_7909() instanceof class_1747 blockItem) {
			class_2338 pos = hit.method_17777().method_10093(hit.method_17780());
			if (!level.method_8320(pos).method_26215() || !level.method_8652(pos, blockItem.method_7711().method_9564(), 3)) {
				return class_1269.field_5814;
			}
			level.method_32888(class_5712.field_28164, new class_243(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D),
					class_5712.class_7397.method_43286(player, blockItem.method_7711().method_9564()));
			if (!method_14267()) {
				stack.method_7934(1);
			}
			return class_1269.field_5812;
		}
		return class_1269.field_5811;
	}

	/** destroyBlock: false when there is nothing to break or a listener stops it */
	public boolean method_14266(class_2338 pos) {
		class_1937 level = field_14008.method_37908();
		class_2680 state = level.method_8320(pos);
		if (state.method_26215() || !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, field_14008, pos, state, null)) {
			return false;
		}
		return level.method_8651(pos, !method_14267(), field_14008);
	}
}
