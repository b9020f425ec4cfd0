// Stand-in for Fabric API: CommandRegistrationCallback, fired by the stand-in MinecraftServer when
// it builds its command dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

@FunctionalInterface
public interface CommandRegistrationCallback {
	Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, context, environment) -> {
		for (CommandRegistrationCallback listener : listeners) {
			listener.register(dispatcher, context, environment);
		}
	});

	void register(CommandDispatcher<class_2168> dispatcher, class_7157 context, class_2170.class_5364 environment);
}
