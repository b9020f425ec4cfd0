// Stand-in for the external Lorvifen NPC mod: NpcScheduleProviderRegistry, where other mods register
// schedule providers; each NPC runs the provider selected for it, its own day cycle by default.
package net.lorvifen.npc.api.schedule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_1309;
import net.minecraft.class_4050;

public final class NpcScheduleProviderRegistry {
	public static final String NATIVE = "lorvifen_npc:native";

	public record Provider(String id, String title, Function<class_1309, String> document,
			BiFunction<class_1309, String, Runnable> prepareSave, Function<class_1309, String> catalog,
			Predicate<class_1309> accepts, Consumer<class_1309> beginTick, Consumer<class_1309> suspend) {
	}

	private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();
	private static final Map<class_1309, String> SELECTED = Collections.synchronizedMap(new WeakHashMap<>());
	/** NPCs the NPC mod itself drives for now, so no schedule may move them. */
	private static final Set<class_1309> HELD = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private NpcScheduleProviderRegistry() {
	}

	public static synchronized void register(String id, String title, Function<class_1309, String> document,
			BiFunction<class_1309, String, Runnable> prepareSave, Function<class_1309, String> catalog,
			Predicate<class_1309> accepts, Consumer<class_1309> beginTick, Consumer<class_1309> suspend) {
		PROVIDERS.put(id, new Provider(id, title, document, prepareSave, catalog, accepts, beginTick, suspend));
	}

	/** Chooses a registered provider (or the native day cycle) that accepts the NPC; false otherwise. */
	public static synchronized boolean select(class_1309 npc, String id) {
		Provider provider = PROVIDERS.get(id);
		if (!NATIVE.equals(id) && (provider == null || !provider.accepts().test(npc))) {
			return false;
		}
		String previous = selected(npc);
		if (!previous.equals(id) && PROVIDERS.containsKey(previous)) {
			PROVIDERS.get(previous).suspend().accept(npc);
		}
		SELECTED.put(npc, id);
		return true;
	}

	/** The id of the provider the NPC runs; the native day cycle unless another was selected. */
	public static synchronized String selected(class_1309 npc) {
		String id = SELECTED.get(npc);
		return id != null && PROVIDERS.containsKey(id) ? id : NATIVE;
	}

	public static void hold(class_1309 npc, boolean held) {
		if (held) {
			HELD.add(npc);
		} else {
			HELD.remove(npc);
		}
	}

	public static boolean blocked(class_1309 npc) {
		return HELD.contains(npc);
	}

	/** Lays the NPC down where it stands, or wakes it; true when it is then in the asked state. */
	public static boolean sleep(class_1309 npc, boolean sleep) {
		npc.method_18380(sleep ? class_4050.field_18078 : class_4050.field_18076);
		return npc.method_6113() == sleep;
	}
}
