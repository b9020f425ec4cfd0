// Stand-in for Minecraft (intermediary names): Component / Text (class_2561). A stand-in has no
// language data, so a translatable component reads as its key, as the game does for a missing key.
package net.minecraft;

import java.util.List;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
	/** The component's own text, without its siblings. */
	String ownText();

	/** getSiblings */
	List<class_2561> method_10855();

	@Override
	default String getString() {
		StringBuilder out = new StringBuilder(ownText());
		for (class_2561 sibling : method_10855()) {
			out.append(sibling.getString());
		}
		return out.toString();
	}

	/** asOrderedText / getVisualOrderText */
	default class_5481 method_30937() {
		String text = getString();
		return visitor -> text.codePoints().allMatch(visitor);
	}

	/** literal */
	static class_5250 method_43470(String text) {
		return class_5250.literal(text);
	}

	/** translatable */
	static class_5250 method_43471(String key) {
		return class_5250.translatable(key);
	}

	/** translatable with arguments */
	static class_5250 method_43469(String key, Object... args) {
		return class_5250.translatable(key);
	}
}
