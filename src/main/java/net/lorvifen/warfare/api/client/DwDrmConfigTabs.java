/*
 * Registers an addon config tab with an optional external editor API found entirely by reflection.
 * A dynamic proxy implements the API's tab interface and forwards its calls to a DwConfigPanel.
 * Each time the API asks the factory for a tab, a fresh panel comes from the supplier. Missing API
 * classes are ignored silently, and other reflective failures are only logged.
 */
package net.lorvifen.warfare.api.client;

import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Registers a DRM server-AI config tab when the optional DRM API is present. */
public final class DwDrmConfigTabs {
	private DwDrmConfigTabs() {
	}

	/**
	 * The title is translated once at registration, not each time a tab is created.
	 */
	public static void register(String id, String title, int order, Supplier<DwConfigPanel> panels) {
		try {
			Class<?> api = WarfareReflection.forName("net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi");
			Class<?> tab = WarfareReflection.forName("net.lorvifen.gameeditor.api.client.LorvifenConfigTab");
			Class<?> context = WarfareReflection.forName("net.lorvifen.gameeditor.api.client.LorvifenConfigTabContext");
			// Each factory call takes a new panel from panels, so tab instances share panel state
			// only if the supplier returns a shared one.
			Supplier<Object> factory = () -> create(tab, context, panels.get());
			WarfareReflection.getMethod(api, "registerConfigTab", String.class, String.class, int.class, Supplier.class)
				.invoke(null, id, class_1074.method_4662(title), order, factory);
		} catch (ClassNotFoundException ignored) {
			// DRM is unavailable.
		} catch (ReflectiveOperationException exception) {
			// Any other lookup or invocation failure, including a missing registerConfigTab
			// method, is logged with its message and registration is skipped.
			TaczNpcFireMod.warn("Could not register DRM server AI config tab: " + exception.getMessage());
		}
	}

	private static Object create(Class<?> tab, Class<?> contextType, DwConfigPanel panel) {
		// Object methods get identity semantics, and every other Object method, toString included,
		// returns a fixed name. The remaining calls dispatch on the method name alone, and any
		// name not handled here returns null.
		return Proxy.newProxyInstance(tab.getClassLoader(), new Class<?>[]{tab}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return switch (method.getName()) {
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> "DWAddonConfigTab";
				};
			}
			if (method.getName().equals("hasApplyButton")) {
				return panel.hasApplyButton();
			}
			if (method.getName().equals("discard")) {
				return null;
			}
			// The first argument, when present, is taken as the host context that init and render
			// read.
			Object context = args == null || args.length == 0 ? null : args[0];
			if (method.getName().equals("apply")) {
				panel.save();
				return null;
			}
			if (method.getName().equals("init")) {
				// Content origin and width are read from the context on each init, so the panel
				// lays out against the host's current geometry.
				int x = (int) WarfareReflection.getMethod(contextType, "contentX").invoke(context);
				int y = (int) WarfareReflection.getMethod(contextType, "contentY").invoke(context);
				int width = (int) WarfareReflection.getMethod(contextType, "contentWidth").invoke(context);
				Runnable rebuild = () -> call(contextType, context, "rebuild");
				// Each button is added through the context's addButton. Reflective failures are
				// wrapped in IllegalStateException and propagate out of panel.build.
				panel.build(x, y, width, (bx, by, bw, label, action) -> {
					try {
						return (class_4185) WarfareReflection.getMethod(contextType, "addButton", int.class, int.class, int.class, String.class, class_4185.class_4241.class)
							.invoke(context, bx, by, bw, label, (class_4185.class_4241) ignored -> action.run());
					} catch (ReflectiveOperationException exception) {
						throw new IllegalStateException(exception);
					}
				}, rebuild);
				// Status is pushed to the context once after build; later changes appear only
				// through the status text that render draws.
				WarfareReflection.getMethod(contextType, "setStatus", String.class).invoke(context, panel.status());
			} else if (method.getName().equals("render")) {
				// When refresh reports a change, the tab asks the host to rebuild and skips
				// drawing for this frame.
				if (panel.refresh()) {
					call(contextType, context, "rebuild");
					return null;
				}
				// args[1] is taken as the graphics object, following the context in args[0].
				class_332 graphics = (class_332) args[1];
				class_327 font = (class_327) WarfareReflection.getMethod(contextType, "font").invoke(context);
				int x = (int) WarfareReflection.getMethod(contextType, "contentX").invoke(context);
				int y = (int) WarfareReflection.getMethod(contextType, "contentY").invoke(context);
				int width = (int) WarfareReflection.getMethod(contextType, "contentWidth").invoke(context);
				panel.render(graphics, font, x, y, width);
				// Status wraps to the content width minus 8 px, never narrower than 20, and starts
				// 8 px below contentHeight.
				TaczNpcFireUiTheme.drawWrappedText(graphics, font, panel.status(), x, y + panel.contentHeight() + 8, Math.max(20, width - 8), -3547393, Integer.MAX_VALUE);
			}
			return null;
		});
	}

	/**
	 * Wraps reflective failures in IllegalStateException, so the rebuild Runnable and the render
	 * path can call it. These failures propagate to the proxy's caller.
	 */
	private static void call(Class<?> type, Object context, String name) {
		try {
			WarfareReflection.getMethod(type, name).invoke(context);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(exception);
		}
	}
}
