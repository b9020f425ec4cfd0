// Stand-in for Minecraft (intermediary names): TagParser (class_2522), reads SNBT text as written by
// the tags' toString.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_2522 {
	private final String text;
	private int at;

	private class_2522(String text) {
		this.text = text;
	}

	/** parseTag: the text must hold one compound. */
	public static class_2487 method_10718(String text) {
		class_2522 parser = new class_2522(text);
		class_2520 tag = parser.value();
		parser.skip();
		if (!(tag instanceof class_2487 compound) || parser.at != text.length()) {
			// Throws IllegalArgumentException, where Minecraft's parser throws the checked
			// CommandSyntaxException.
			throw new IllegalArgumentException("Invalid SNBT compound at " + parser.at + ": " + text);
		}
		return compound;
	}

	private void skip() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
	}

	private void expect(char c) {
		skip();
		if (at >= text.length() || text.charAt(at) != c) {
			throw new IllegalArgumentException("Expected '" + c + "' at " + at + ": " + text);
		}
		at++;
	}

	private boolean peek(char c) {
		skip();
		return at < text.length() && text.charAt(at) == c;
	}

	private class_2520 value() {
		skip();
		if (peek('{')) {
			at++;
			class_2487 compound = new class_2487();
			if (!peek('}')) {
				do {
					String key = peek('"') ? quoted() : bare();
					expect(':');
					compound.method_10566(key, value());
				} while (comma());
			}
			expect('}');
			return compound;
		}
		if (peek('[')) {
			at++;
			// Only int arrays are read; Minecraft also reads byte arrays written [B; and long
			// arrays written [L;.
			if (text.startsWith("I;", at)) {
				at += 2;
				List<Integer> ints = new ArrayList<>();
				if (!peek(']')) {
					do {
						ints.add(Integer.parseInt(bare()));
					} while (comma());
				}
				expect(']');
				return new class_2495(ints.stream().mapToInt(Integer::intValue).toArray());
			}
			class_2499 list = new class_2499();
			if (!peek(']')) {
				do {
					if (!list.add(value())) {
						throw new IllegalArgumentException("Mixed list types at " + at);
					}
				} while (comma());
			}
			expect(']');
			return list;
		}
		// Only double quotes start a string, while Minecraft also accepts single quotes.
		if (peek('"')) {
			return class_2519.method_23256(quoted());
		}
		// Every unquoted token is parsed as a number, so a word such as true throws
		// NumberFormatException; Minecraft reads true and false as bytes and other bare words as
		// strings.
		return number(bare());
	}

	private boolean comma() {
		if (peek(',')) {
			at++;
			return true;
		}
		return false;
	}

	private String quoted() {
		expect('"');
		StringBuilder out = new StringBuilder();
		while (at < text.length() && text.charAt(at) != '"') {
			char c = text.charAt(at++);
			out.append(c == '\\' && at < text.length() ? text.charAt(at++) : c);
		}
		expect('"');
		return out.toString();
	}

	private String bare() {
		skip();
		int start = at;
		while (at < text.length() && "{}[],:\"".indexOf(text.charAt(at)) < 0 && !Character.isWhitespace(text.charAt(at))) {
			at++;
		}
		if (start == at) {
			throw new IllegalArgumentException("Expected value at " + at + ": " + text);
		}
		return text.substring(start, at);
	}

	private static class_2520 number(String token) {
		char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
		String digits = token.substring(0, token.length() - 1);
		return switch (suffix) {
			case 'b' -> new class_2514((byte) 1, Byte.parseByte(digits));
			case 's' -> new class_2514((byte) 2, Short.parseShort(digits));
			case 'l' -> new class_2514((byte) 4, Long.parseLong(digits));
			case 'f' -> new class_2514((byte) 5, Float.parseFloat(digits));
			case 'd' -> new class_2514((byte) 6, Double.parseDouble(digits));
			default -> token.contains(".") || token.contains("E") || token.contains("N")
					? new class_2514((byte) 6, Double.parseDouble(token))
					: new class_2514((byte) 3, Integer.parseInt(token));
		};
	}
}
