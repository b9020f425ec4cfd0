// Stand-in for Minecraft (intermediary names): I18n (class_1074). The stand-in has no language
// data, so a key translates to itself, formatted with its arguments as the game does.
package net.minecraft;

import java.util.IllegalFormatException;

public class class_1074 {
    public static String method_4662(String key, Object... args) {
        try {
            return String.format(key, args);
        } catch (IllegalFormatException exception) {
            return "Format error: " + key;
        }
    }
}
