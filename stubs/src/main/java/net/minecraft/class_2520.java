// Stand-in for Minecraft (intermediary names): Tag (class_2520), one NBT value.
// Type ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound,
// 11 int array; 99 asks for any number in class_2487.method_10573.
package net.minecraft;

public interface class_2520 {
	/** getId: the type id */
	byte method_10711();

	/** copy */
	class_2520 method_10707();

	/** getAsString: the plain text of a string tag, SNBT otherwise */
	default String method_10714() {
		return toString();
	}

	/** Quotes a string for SNBT. */
	static String quote(String value) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\');
			}
			out.append(c);
		}
		return out.append('"').toString();
	}
}
